/*
 * Passes every overridden WebViewClient callback to delegate when one is set, and otherwise to the
 * base WebViewClient, so the app's own handling stays in place. Only onPageStarted does extra
 * work: it tells interceptor before the delegate sees the page. Both properties are plain mutable
 * fields set after construction, and when either is null its part is skipped. Callbacks not
 * overridden here reach only the base class and never the delegate. In each Unit callback the
 * Elvis falls back to super only when delegate is null, because a non-null delegate call yields
 * Unit, never null.
 */
package com.dalvitro.mobile_sdk.web_view_interception

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Message
import android.view.KeyEvent
import android.webkit.ClientCertRequest
import android.webkit.HttpAuthHandler
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The client DalviTro.setupWebView installs: the interceptor sees each page start, and every
 * callback goes on to the app's own client when it has one.
 */
internal class WebViewClientWrapper : WebViewClient() {
    /**
     * Null turns interception off, and page starts then go only to the delegate or base.
     */
    var interceptor: WebViewInterceptor? = null
    /**
     * The app's own client; while it is null, each callback falls back to the base WebViewClient.
     */
    var delegate: WebViewClient? = null

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Runs first, so the interceptor has seen the page before the delegate's onPageStarted
        // runs or throws.
        interceptor?.onPageStarted(view, url)
        delegate?.onPageStarted(view, url, favicon) ?: super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Page finishes are not reported to the interceptor; only starts are.
        delegate?.onPageFinished(view, url) ?: super.onPageFinished(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        delegate?.shouldOverrideUrlLoading(view, request) ?: super.shouldOverrideUrlLoading(view, request)

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        delegate?.shouldInterceptRequest(view, request) ?: super.shouldInterceptRequest(view, request)

    override fun onLoadResource(view: WebView, url: String) {
        delegate?.onLoadResource(view, url) ?: super.onLoadResource(view, url)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        delegate?.onReceivedError(view, request, error) ?: super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        delegate?.onReceivedHttpError(view, request, errorResponse) ?: super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // The wrapper never touches the handler itself; whichever of delegate or base runs must
        // answer it.
        delegate?.onReceivedSslError(view, handler, error) ?: super.onReceivedSslError(view, handler, error)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        delegate?.doUpdateVisitedHistory(view, url, isReload) ?: super.doUpdateVisitedHistory(view, url, isReload)
    }

    override fun onPageCommitVisible(view: WebView, url: String) {
        delegate?.onPageCommitVisible(view, url) ?: super.onPageCommitVisible(view, url)
    }

    override fun onFormResubmission(view: WebView, dontResend: Message, resend: Message) {
        // Both Messages pass through unchanged; the delegate or base decides which one is sent.
        delegate?.onFormResubmission(view, dontResend, resend) ?: super.onFormResubmission(view, dontResend, resend)
    }

    override fun onReceivedClientCertRequest(view: WebView, request: ClientCertRequest) {
        // The request is answered only by the delegate or the base class, never by the wrapper.
        delegate?.onReceivedClientCertRequest(view, request) ?: super.onReceivedClientCertRequest(view, request)
    }

    override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
        // As with SSL errors, the handler is left for the delegate or base to proceed or cancel.
        delegate?.onReceivedHttpAuthRequest(view, handler, host, realm) ?: super.onReceivedHttpAuthRequest(view, handler, host, realm)
    }

    override fun onReceivedLoginRequest(view: WebView, realm: String, account: String?, args: String) {
        delegate?.onReceivedLoginRequest(view, realm, account, args) ?: super.onReceivedLoginRequest(view, realm, account, args)
    }

    override fun shouldOverrideKeyEvent(view: WebView, event: KeyEvent): Boolean =
        delegate?.shouldOverrideKeyEvent(view, event) ?: super.shouldOverrideKeyEvent(view, event)

    override fun onUnhandledKeyEvent(view: WebView, event: KeyEvent) {
        delegate?.onUnhandledKeyEvent(view, event) ?: super.onUnhandledKeyEvent(view, event)
    }

    override fun onScaleChanged(view: WebView, oldScale: Float, newScale: Float) {
        delegate?.onScaleChanged(view, oldScale, newScale) ?: super.onScaleChanged(view, oldScale, newScale)
    }

    /**
     * When a delegate is set, only its Boolean decides how the gone renderer is handled.
     */
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean =
        delegate?.onRenderProcessGone(view, detail) ?: super.onRenderProcessGone(view, detail)

    override fun onSafeBrowsingHit(view: WebView, request: WebResourceRequest, threatType: Int, callback: SafeBrowsingResponse) {
        // The callback is handed on untouched, so the delegate or base must answer it.
        delegate?.onSafeBrowsingHit(view, request, threatType, callback) ?: super.onSafeBrowsingHit(view, request, threatType, callback)
    }
}
