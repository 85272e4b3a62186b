package com.dalvitro.mobile_sdk.api_data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds a user event (the account defender's user event data): the user id as endpoint, the
 * registered URLs as path segments and the additional data as query parameters. The list and map
 * are stored as given, not copied.
 */
public final class RequestData {
    public final String endpoint;
    public final ArrayList<String> pathSegments;
    public final HashMap<String, String> queryParams;

    public RequestData(String endpoint, ArrayList<String> pathSegments, HashMap<String, String> queryParams) {
        this.endpoint = endpoint;
        this.pathSegments = pathSegments;
        this.queryParams = queryParams;
    }
}
