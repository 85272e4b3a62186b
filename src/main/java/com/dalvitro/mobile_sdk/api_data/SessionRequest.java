/*
 * Holds the values needed to send one session request: the session state, a uuid, optional vid and
 * sid, the request type and a JSON payload. The constructor checks its four required arguments
 * before it assigns any field. All fields are final, and references are stored exactly as passed
 * in.
 */
package com.dalvitro.mobile_sdk.api_data;

import com.dalvitro.mobile_sdk.session.SessionState;

import org.json.JSONArray;

import java.util.Objects;

public final class SessionRequest {
    public final String vid;
    /**
     * The same JSONArray object the caller passed, so later changes to it are seen through this
     * field.
     */
    public final JSONArray payload;
    public final ApiRequestType requestType;
    public final SessionState session;
    public final String sid;
    public final String uuid;

    /**
     * session, uuid, request type and payload must be non-null, or getClass throws
     * NullPointerException. vid and sid may be null.
     */
    public SessionRequest(SessionState sessionState, String uuid, String vid, String sid, ApiRequestType apiRequestType, JSONArray payload) {
        Objects.requireNonNull(sessionState);
        Objects.requireNonNull(uuid);
        Objects.requireNonNull(apiRequestType);
        Objects.requireNonNull(payload);
        this.session = sessionState;
        this.uuid = uuid;
        this.vid = vid;
        this.sid = sid;
        this.requestType = apiRequestType;
        this.payload = payload;
    }
}
