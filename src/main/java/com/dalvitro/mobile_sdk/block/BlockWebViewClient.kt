/*
 * Sets up each page of the challenge web view once it has finished loading. It first injects the
 * captcha listener and then, when a payload exists, writes the payload's JSON into the page's
 * session storage. The script's try/catch keeps a storage failure inside the page.
 */
package com.dalvitro.mobile_sdk.block

import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalvitro.mobile_sdk.models.ClientPayload
import com.dalvitro.mobile_sdk.web_view_interception.WebViewInterceptor

/**
 * The challenge page's client. The page gets the session payload in its session storage and the
 * `pxCaptcha` listener; its events (rendered, and END with the new token) reach [activity] through
 * the `pxCaptcha` interface.
 */
internal class BlockWebViewClient(private val details: ClientPayload?) : WebViewClient() {
    var activity: HSBlockActivity? = null

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // This runs on every page finish, so a reload or a navigation gets the listener again.
        WebViewInterceptor.injectCaptchaListener(view)
        details?.let {
            view.evaluateJavascript("""(function(){try { sessionStorage.setItem("_pxmd", "${it.toJson()}"); } catch(e) {}})()""", null)
        }
    }
}
