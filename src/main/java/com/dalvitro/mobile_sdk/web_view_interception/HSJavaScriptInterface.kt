package com.dalvitro.mobile_sdk.web_view_interception

import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * JavaScript bridge the page calls as `pxCaptcha`.
 * The page's JS posts captcha state JSON via this interface.
 */
class HSJavaScriptInterface {

    /** Backing state: the last event and the listener to notify. */
    internal val _internal: InterceptionState = InterceptionState()

    /**
     * Called from the injected JavaScript: `pxCaptcha.handleEvent(JSON.stringify(e.detail))`.
     * Parses the event JSON on the calling thread and notifies the listener when the
     * event's state differs from the last one.
     */
    @JavascriptInterface
    fun handleEvent(eventJson: String) {
        // This runs on the WebView's JavaScript thread, so the listener is called there too; any
        // exception, including one from the listener, is swallowed.
        try {
            val json = JSONObject(eventJson)
            // Events InterceptionEventParser cannot read are dropped without notifying.
            val captchaEvent = InterceptionEventParser.fromJson(json) ?: return
            val lastEvent = _internal.lastEvent
            // Only a change of state reaches the listener; repeats of the same state are ignored.
            if (lastEvent == null || lastEvent.state != captchaEvent.state) {
                _internal.lastEvent = captchaEvent
                _internal.listener?.onEvent(captchaEvent)
            }
        } catch (e: Exception) {
            // silently drop malformed events
        }
    }
}
