package com.dalvitro.mobile_sdk.api_data.transport

import com.dalvitro.mobile_sdk.api_data.ApiError
import com.dalvitro.mobile_sdk.api_data.SdkStateManager
import com.dalvitro.mobile_sdk.configurations.HeaderValue
import com.dalvitro.mobile_sdk.configurations.RequestKey
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * [RequestTransport] implementation backed by OkHttp.
 * All methods delegate to [send] which dispatches to the correct HTTP method.
 */
internal class OkHttpTransport(private val client: OkHttpClient) : RequestTransport {
    override suspend fun sendRequest(
        requestUrl: String,
        headers: HashMap<String, String>,
        params: Map<String, Any?>
    ): HSHTTPResponse = send(requestUrl, "GET", headers, null, params)

    override suspend fun sendRequestWithBody(
        requestUrl: String,
        headers: HashMap<String, String>,
        body: Any?,
        params: Map<String, Any?>
    ): HSHTTPResponse = send(requestUrl, "POST", headers, body, params)

    /**
     * Retries the call on I/O failures, waiting between attempts, until the retry interval
     * has elapsed or the attempt limit is reached; without an interval it is not retried.
     * Pinning failures are never retried.
     */
    private suspend fun send(
        requestUrl: String,
        method: String,
        headers: HashMap<String, String>,
        body: Any?,
        params: Map<String, Any?>
    ): HSHTTPResponse {
        // A start time supplied by the caller is kept, so the retry interval counts from then.
        // Otherwise it counts from the first failure, not the first attempt.
        val startKey = RequestKey.REQUEST_START_TIME.key()
        var currentParams = params
        var lastError: IOException? = null
        // Only an IOException leads to another pass. HTTP error statuses still arrive as a
        // Response and are returned without retrying.
        for (attempt in 0 until 1073741823) {
            try {
                return startCall(requestUrl, method, headers, body)
            } catch (e: SSLPeerUnverifiedException) {
                // TLS pinning failure is terminal
                SdkStateManager.setState(ApiError.PINNING_ERROR)
                throw e
            } catch (e: IOException) {
                lastError = e
                SdkStateManager.setState(ApiError.CONNECTION_ERROR)
                // The start time is recorded only once, so later failures measure elapsed time
                // against the first one.
                if (!currentParams.containsKey(startKey)) {
                    currentParams = currentParams + (startKey to System.currentTimeMillis())
                }
                // These option values must be Long or absent. Any other type makes the cast throw
                // ClassCastException. Without a retry interval the call is not retried.
                val retryInterval = currentParams[RequestKey.REQUEST_RETRY_INTERVAL.key()] as Long? ?: throw e
                val startTime = currentParams[startKey] as Long?
                if (startTime != null && System.currentTimeMillis() - startTime >= retryInterval) {
                    throw e
                }
                // With no configured delay, attempts are spaced 5000 ms apart.
                val delay = currentParams[RequestKey.REQUEST_RETRY_DELAY.key()] as Long? ?: 5000L
                delay(delay)
                // Continue to next attempt.
            }
        }
        throw IOException("Max retries exceeded for $method $requestUrl", lastError)
    }

    /**
     * Issues a single OkHttp call and suspends until it completes.
     */
    private suspend fun startCall(
        requestUrl: String,
        method: String,
        headers: Map<String, String>,
        body: Any?
    ): HSHTTPResponse = suspendCancellableCoroutine { cont ->
        val requestBuilder = Request.Builder().url(requestUrl)
        headers.forEach { (key, value) ->
            // Content-Type is injected at the post() level to avoid duplication
            if (method != "POST" || !key.equals("Content-Type", ignoreCase = true)) {
                requestBuilder.addHeader(key, value)
            }
        }

        // The params are not added to the request; send uses them only for retry options.
        val call = when (method) {
            "GET" -> client.newCall(requestBuilder.get().build())
            "POST" -> {
                // Use the Content-Type header when present, otherwise fall back to form-encoded.
                val contentType = headers.entries
                    .firstOrNull { it.key.equals("Content-Type", ignoreCase = true) }
                    ?.value
                    ?: HeaderValue.CONTENT_TYPE_APPLICATION_FORM.value()
                // A null body is sent as the text "null", because Any?.toString() returns it. The
                // media type here sets the body's Content-Type.
                requestBuilder.post(body.toString().toRequestBody(contentType.toMediaType()))
                client.newCall(requestBuilder.build())
            }

            else -> {
                // An IllegalArgumentException is not an IOException, so send does not retry it.
                cont.resumeWithException(IllegalArgumentException("Unsupported HTTP method: $method"))
                return@suspendCancellableCoroutine
            }
        }

        // Cancelling the coroutine aborts the in-flight OkHttp call.
        cont.invokeOnCancellation { call.cancel() }

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                cont.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is read whole here, and the response closed.
                val result = try {
                    response.use { HSHTTPResponse(it.code, it.body?.bytes() ?: ByteArray(0)) }
                } catch (e: IOException) {
                    cont.resumeWithException(e)
                    return
                }
                cont.resume(result)
            }
        })
    }
}
