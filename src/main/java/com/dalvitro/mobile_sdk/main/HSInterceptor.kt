/*
 * OkHttp interceptor that sends requests for URLs a native session wants to intercept through
 * HumanRequestInterceptor, and lets every other request proceed unchanged. For an intercepted
 * request it also launches a UserIdTask for the URL on the matching session. It may then repeat
 * the interception once, when the session's policy asks for a retry after a solved challenge.
 */
package com.dalvitro.mobile_sdk.main

import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.business_logic.RequestSource
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.requests_interceptor.HumanRequestInterceptor
import com.dalvitro.mobile_sdk.session.SdkController
import com.dalvitro.mobile_sdk.session.UserIdTask
import kotlinx.coroutines.launch
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import java.net.URL

/**
 * OkHttp interceptor wrapper for [HumanRequestInterceptor].
 * Add with `builder.addInterceptor(HSInterceptor())` on your OkHttp client.
 */
class HSInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!shouldIntercept(chain.request().url))
            return chain.proceed(chain.request())

        val request = chain.request()
        // Register the outgoing URL with the matching session
        if (HumanRequestInterceptor.sessionManager != null) {
            val url = request.url.toUrl()
            val session = SdkController.findSessionForUrl(url, RequestSource.NATIVE)
            if (session != null) {
                val urlString = url.toString()
                session.scope.launch { UserIdTask(session, urlString).execute() }
            }
        }
        val (response, body) = HumanRequestInterceptor.intercept(request, chain)
        // The retry runs at most once. Its response is returned in place of the first one, whose
        // body is used only to make this decision.
        return if (shouldRetry(request.url.toUrl(), body)) HumanRequestInterceptor.intercept(request, chain).first else response
    }

    private fun shouldIntercept(url: HttpUrl): Boolean {
        // Interception needs both a session manager and a native session that matches the URL.
        HumanRequestInterceptor.sessionManager ?: return false
        val session = SdkController.findSessionForUrl(url.toUrl(), RequestSource.NATIVE) ?: return false
        return session.shouldInterceptUrl(url.toUrl(), RequestSource.NATIVE)
    }

    private fun shouldRetry(url: URL, body: String?): Boolean =
        HumanRequestInterceptor.sessionManager?.let {
            // A null body becomes the text "null", which errorType cannot parse, so it yields
            // UNKNOWN and no retry.
            val responseBody = body.toString()
            SdkController.findSessionForUrl(url, RequestSource.NATIVE)?.let { session ->
                val policy = session.sessionState.policy
                policy.automaticInterceptorPolicy.interceptorType
                    .equals(HSAutomaticInterceptorType.INTERCEPT_AND_RETRY_REQUEST) &&
                        DalviTro.BD.errorType(responseBody).equals(HSBotDefenderErrorType.CHALLENGE_WAS_SOLVED) &&
                        !policy.doctorAppPolicy.enabled
            }
        } ?: false
}
