package com.dalvitro.mobile_sdk.api_data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds an endpoint with its path segments and query parameters. The list and map are stored as
 * given, not copied.
 */
public final class RequestData {
    public final String endpoint;
    public final ArrayList pathSegments;
    public final HashMap queryParams;

    public RequestData(String endpoint, ArrayList pathSegments, HashMap queryParams) {
        this.endpoint = endpoint;
        this.pathSegments = pathSegments;
        this.queryParams = queryParams;
    }
}
