/*
 * Wraps a GET or a POST as a suspending function value that takes the transport to run on. The
 * same request can then be run on another transport without being rebuilt. Each class only
 * captures its arguments and forwards them to the matching RequestTransport call.
 */
package com.dalvitro.mobile_sdk.api_data.transport

/** A GET for ResilientHttpTransport.executeWithFallback, run on whichever transport it picks. */
internal class GetRequestLambda(
    private val url: String,
    private val headers: HashMap<String, String>,
    private val params: Map<String, Any?>,
) : suspend (RequestTransport) -> HSHTTPResponse {
    override suspend fun invoke(transport: RequestTransport): HSHTTPResponse =
        transport.sendRequest(url, headers, params)
}

/** A POST with a body for ResilientHttpTransport.executeWithFallback. */
internal class PostRequestLambda(
    private val url: String,
    private val headers: HashMap<String, String>,
    private val body: String,
    private val params: Map<String, Any?>,
) : suspend (RequestTransport) -> HSHTTPResponse {
    /**
     * The String body is passed where the interface accepts Any?.
     */
    override suspend fun invoke(transport: RequestTransport): HSHTTPResponse =
        transport.sendRequestWithBody(url, headers, body, params)
}
