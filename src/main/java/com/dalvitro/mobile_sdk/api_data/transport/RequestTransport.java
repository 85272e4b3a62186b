package com.dalvitro.mobile_sdk.api_data.transport;

import java.util.HashMap;
import java.util.Map;

import kotlin.coroutines.Continuation;

/**
 * Both calls suspend through the Continuation. The body variant sends a request body alongside
 * headers and parameters.
 */
public interface RequestTransport {
    Object sendRequest(String url, HashMap headers, Map params, Continuation continuation);

    Object sendRequestWithBody(String url, HashMap headers, Object body, Map params, Continuation continuation);
}
