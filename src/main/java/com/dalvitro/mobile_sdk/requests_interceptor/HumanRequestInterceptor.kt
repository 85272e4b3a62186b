/*
 * Adds session headers to an outgoing OkHttp request, sends it down the chain, and rewrites the
 * body of any unsuccessful response. If the failed body parses as a block, it asks
 * `challengeManager` to run a challenge, blocking the calling thread for up to two minutes. It
 * then replaces the body with a `px_error` JSON message that reflects the challenge outcome. Both
 * controllers are mutable shared fields that are assigned elsewhere. When either one is null, the
 * matching step is skipped.
 */
package com.dalvitro.mobile_sdk.requests_interceptor

import com.dalvitro.mobile_sdk.block.BlockInfo
import com.dalvitro.mobile_sdk.business_logic.BlockResponseParser
import com.dalvitro.mobile_sdk.business_logic.RequestSource
import com.dalvitro.mobile_sdk.detections.session.ActivityDurationTracker
import com.dalvitro.mobile_sdk.detections.session.SessionEvent
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.session.SdkController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

object HumanRequestInterceptor {
    /**
     * When null, no headers are added and failed responses are never checked for a block.
     */
    internal var sessionManager: SdkController? = null
    /**
     * When null, a detected block still produces the plain "blocked" message, because the
     * challenge lambda returns null.
     */
    internal var challengeManager: SdkController? = null

    fun intercept(request: Request, chain: Interceptor.Chain): Pair<Response, String?> {
        val newRequest = request.newBuilder()

        ActivityDurationTracker.startEvent(SessionEvent.ApiRequest)

        // Null only when `sessionManager` is null; a manager with no matching session gives an
        // empty map, so in both cases no header is added.
        val requestHeaders: MutableMap<String, String>? =
            sessionManager?.let {
                val session = it.findSessionForUrl(request.url.toUrl(), RequestSource.NATIVE)
                val headers = session?.buildHeaders(true)
                headers ?: HashMap()
            }

        // `header()` replaces any existing value with the same name instead of appending a second
        // one.
        requestHeaders?.forEach { (headerName, headerValue) ->
            newRequest.header(headerName, headerValue)
        }
        val response = chain.proceed(newRequest.build())

        // `isSuccessful` covers codes 200 to 299; those responses pass through unchanged, with
        // null as the second element.
        if (!response.isSuccessful) {
            // Keeps the raw text, because `string()` consumes the one-shot body and the response
            // must be rebuilt from this copy.
            var responseBody: String? = null
            val pxErrorJson: JSONObject? =
                try {
                    val body = response.body
                    if (body == null) {
                        null
                    } else {
                        val bodyString = body.string()
                        responseBody = bodyString
                        // The body is parsed only when some session matches the URL; which session
                        // matched does not affect the parse.
                        val block: BlockInfo? =
                            sessionManager?.let { manager ->
                                manager.findSessionForUrl(request.url.toUrl(), RequestSource.NATIVE)
                                    ?.let { BlockResponseParser.parseBlockResponse(bodyString) }
                            }
                        if (block != null) {
                            var challengeResult: Boolean? = null
                            // `runBlocking` holds the interceptor's thread until the challenge
                            // logic returns or the timeout fires.
                            runBlocking(Dispatchers.Default) {
                                challengeResult =
                                    try {
                                        // 120_000 ms is two minutes; a timeout is caught below and
                                        // becomes null, which gives the plain "blocked" message.
                                        withTimeout<Boolean?>(120_000L) {
                                            val manager =
                                                challengeManager ?: return@withTimeout null
                                            val failedRequestUrl = request.url.toUrl()
                                            // Prefers the session named by the block label and
                                            // falls back to a URL lookup; if neither is found,
                                            // false yields the "challenge was cancelled" message.
                                            val relevantSession =
                                                block.label?.let { manager.findSession(it) }
                                                    ?: manager.findSessionForUrl(
                                                        failedRequestUrl, RequestSource.NATIVE)
                                                    ?: return@withTimeout false

                                            // Only the delayed-response and retry types give true;
                                            // for INTERCEPT and NONE, `takeIf` turns the result
                                            // into null, so the message stays plain.
                                            val runChallenge =
                                                when (relevantSession.sessionState.policy
                                                    .automaticInterceptorPolicy
                                                    .interceptorType) {
                                                    HSAutomaticInterceptorType.INTERCEPT -> false
                                                    HSAutomaticInterceptorType
                                                        .INTERCEPT_WITH_DELAYED_RESPONSE -> true
                                                    HSAutomaticInterceptorType.INTERCEPT_AND_RETRY_REQUEST ->
                                                        true
                                                    HSAutomaticInterceptorType.NONE -> false
                                                }

                                            manager.runChallenge(
                                                relevantSession,
                                                block,
                                                failedRequestUrl.toString(),
                                                null,
                                                runChallenge,
                                            ).takeIf { runChallenge } // not awaited: only "blocked" is known
                                        }
                                    } catch (_: TimeoutCancellationException) {
                                        null
                                    }
                            }

                            // For example, `challengeResult` true gives {"px_error":"The request
                            // was blocked by HUMAN; The user solved the challenge"}.
                            JSONObject().apply {
                                putOpt(
                                    "px_error",
                                    when (challengeResult) {
                                        true ->
                                            "The request was blocked by HUMAN; The user solved the challenge"
                                        false ->
                                            "The request was blocked by HUMAN; The challenge was cancelled"
                                        null -> "The request was blocked by HUMAN"
                                    },
                                )
                            }
                        } else {
                            null
                        }
                    }
                } catch (_: Exception) {
                    // Any exception here drops the JSON; if `string()` had already succeeded,
                    // `responseBody` still holds the original text for the rebuild.
                    null
                }

            // Priority is the `px_error` JSON, then the original text, then an empty body, for
            // example when `response.body` was null.
            val newBody =
                if (pxErrorJson != null) {
                    pxErrorJson.toString().toResponseBody()
                } else if (responseBody != null) {
                    responseBody.toResponseBody()
                } else {
                    "".toResponseBody()
                }

            // Keeps the status code and headers and swaps only the body, since the original body
            // stream may already be consumed.
            val modifiedResponse = response.newBuilder().body(newBody).build()
            // The second element is non-null only when a block was detected.
            return Pair(modifiedResponse, pxErrorJson?.toString())
        }

        return Pair(response, null)
    }
}
