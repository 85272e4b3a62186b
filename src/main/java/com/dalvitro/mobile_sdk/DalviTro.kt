package com.dalvitro.mobile_sdk

import android.app.Application
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalvitro.mobile_sdk.main.HSAccountDefender
import com.dalvitro.mobile_sdk.main.HSBotDefender
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.dalvitro.mobile_sdk.session.SdkController
import com.dalvitro.mobile_sdk.web_view_interception.HSJavaScriptInterface
import com.dalvitro.mobile_sdk.web_view_interception.WebViewClientWrapper
import com.dalvitro.mobile_sdk.web_view_interception.WebViewEntry

/**
 * The root API class of the SDK
 */
object DalviTro {

    /**
     * The [HSBotDefender] object
     */
    val BD: HSBotDefender = HSBotDefender

    /**
     * The [HSAccountDefender] object
     */
    val AD: HSAccountDefender = HSAccountDefender

    /**
     * The Visitor ID (VID) is a unique identifier set for each visitor to distinguish between the variety of devices (and or browsers) in use.
     *
     * @param [appId] The app id that in pair with vid should return
     *
     * @return [String] that contains the vid of the session, or null if there is no session for the app id
     */
    fun vid(appId: String? = null): String? {
        return SdkController.findSession(appId)?.sessionState?.vid
    }

    /**
     * The SDK version
     *
     * @return [String] that contains the SDK version
     */
    fun sdkVersion(): String {
        return "5.0.1"
    }

    /**
     * Registers the [WebView] with the SDK, wraps its [WebViewClient], enables JavaScript
     * and adds the `pxCaptcha` JavaScript interface.
     *
     * @param [webView] The web view to set up
     * @param [webViewClient] An optional [WebViewClient] that the installed client wraps
     */
    fun setupWebView(webView: WebView,webViewClient: WebViewClient?) {
        val wrapper = SdkController.interceptionRegistry

        wrapper.lock.lock()
        val foundEntry = wrapper.pendingViews.find { it.webView == webView }
        if (foundEntry == null) {
            val entry = WebViewEntry(webView)
            wrapper.pendingViews.add(entry)
        }
        wrapper.lock.unlock()

        val webViewClientWrapper = WebViewClientWrapper().also {
            it.interceptor = wrapper
            it.delegate = webViewClient
        }
        webView.webViewClient = webViewClientWrapper
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(HSJavaScriptInterface().apply {
            this._internal.listener = wrapper
        }, "pxCaptcha")
    }

    /**
     * This function initializes the SDK.
     *
     * @param [application] The [Application] instance of the app.
     *
     * @param [appId] The app ID of the protected app. For this method the list of app ID(s) will contain only this app ID.
     *
     * @param [policy] The [HSPolicy] to start with.
     * */
    @Throws(Exception::class)
    fun start(application: Application, appId: String, policy: HSPolicy) {
        SdkController.start(application, arrayListOf(appId), policy)
    }

    /**
     * This function initializes the SDK.
     *
     * @param [application] The [Application] instance of the app.
     *
     * @param [appIds] A list of app IDs of the protected apps.
     *
     * @param [policy] The [HSPolicy] to start with.
     * */
    @Throws(Exception::class)
    fun start(application: Application, appIds: ArrayList<String>, policy: HSPolicy) {
        SdkController.start(application, appIds, policy)
    }

}
