/*
 * Abstracts how an HTTP request is sent, so callers such as the request lambdas depend only on
 * these two suspending calls and the HSHTTPResponse they return.
 */
package com.dalvitro.mobile_sdk.api_data.transport

/**
 * Both calls suspend until the response arrives. The body variant sends a request body alongside
 * headers and parameters.
 */
internal interface RequestTransport {
    suspend fun sendRequest(url: String, headers: HashMap<String, String>, params: Map<String, Any?>): HSHTTPResponse

    suspend fun sendRequestWithBody(url: String, headers: HashMap<String, String>, body: Any?, params: Map<String, Any?>): HSHTTPResponse
}
