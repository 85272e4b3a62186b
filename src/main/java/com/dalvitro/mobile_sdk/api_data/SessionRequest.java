package com.dalvitro.mobile_sdk.api_data;

import com.dalvitro.mobile_sdk.session.SessionState;

import org.json.JSONArray;

public final class SessionRequest {
    public final String body;
    public final JSONArray payload;
    public final ApiRequestType requestType;
    public final SessionState session;
    public final String token;
    public final String url;

    /**
     * session, url, request type and payload must be non-null, or getClass throws
     * NullPointerException. body and token may be null.
     */
    public SessionRequest(SessionState sessionState, String url, String body, String token, ApiRequestType apiRequestType, JSONArray payload) {
        sessionState.getClass();
        url.getClass();
        apiRequestType.getClass();
        payload.getClass();
        this.session = sessionState;
        this.url = url;
        this.body = body;
        this.token = token;
        this.requestType = apiRequestType;
        this.payload = payload;
    }
}
