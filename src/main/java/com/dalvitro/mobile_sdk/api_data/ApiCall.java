/*
 * Bundles the data for one API request: the session request parameters, an optional context and
 * optional request data.
 */
package com.dalvitro.mobile_sdk.api_data;

public final class ApiCall {
    public final ApiContext context;
    public final RequestData data;
    public final SessionRequest params;

    public ApiCall(SessionRequest sessionRequest, ApiContext apiContext, RequestData requestData) {
        this.params = sessionRequest;
        this.context = apiContext;
        this.data = requestData;
    }

    /**
     * If bit 2 of mask is set, the context is dropped, so mask 3 gives a null context; the request
     * data is always null here.
     */
    public ApiCall(SessionRequest sessionRequest, ApiContext apiContext, int mask) {
        this(sessionRequest, (mask & 2) != 0 ? null : apiContext, null);
    }
}
