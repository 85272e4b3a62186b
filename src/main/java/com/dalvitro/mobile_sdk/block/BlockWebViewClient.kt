package com.dalvitro.mobile_sdk.block

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalvitro.mobile_sdk.models.ClientPayload
import com.dalvitro.mobile_sdk.models.PrefixedValue
import com.dalvitro.mobile_sdk.web_view_interception.WebViewInterceptor

/**
 * The challenge page's client. The page gets the session payload in its session storage and the
 * `pxCaptcha` listener; it ends the challenge by navigating to `/solved?token=type|number|value`
 * (the token becomes the result) or to `/cancelled`.
 */
internal class BlockWebViewClient(private val details: ClientPayload?) : WebViewClient() {
    var activity: HSBlockActivity? = null

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        WebViewInterceptor.injectCaptchaListener(view)
        details?.let {
            view.evaluateJavascript("""(function(){try { sessionStorage.setItem("_pxmd", "${it.toJson()}"); } catch(e) {}})()""", null)
        }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        handle(request.url)

    private fun handle(uri: Uri): Boolean {
        when (uri.path) {
            "/solved" -> {
                val parts = (uri.getQueryParameter("token") ?: return false).split("|")
                if (parts.size < 3) return false
                activity?.finishWithResult(PrefixedValue(parts[0], parts[2]))
            }
            "/cancelled" -> activity?.finishBlock()
            else -> return false
        }
        return true
    }
}
