/*
 * Hooks the SDK into WebView pages and captcha events. On each page start it injects a JavaScript
 * listener that forwards `pxCaptcha` events to the `pxCaptcha` bridge, writes the session payload
 * into session storage, and sets the user agent. Captcha events come back through `onEvent`, where
 * an END event starts a `SessionEntryTask` on the matching session's scope. `refreshAllViews`
 * re-writes session storage for the tracked views while holding `lock`.
 */
package com.dalvitro.mobile_sdk.web_view_interception

import android.webkit.WebView
import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.models.ClientPayload
import com.dalvitro.mobile_sdk.models.PrefixedValue
import com.dalvitro.mobile_sdk.session.SessionEntryTask
import com.dalvitro.mobile_sdk.session.SdkController
import java.net.URLDecoder
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.launch

internal class WebViewInterceptor : WebViewRegistry, InterceptionListener {

    /**
     * `onEvent` ignores every event while this is null.
     */
    var userAgentSession: SdkController? = null
    /**
     * Only checked for null here: when null, page start and refresh skip the session-storage
     * write.
     */
    var sessionStorageSession: SdkController? = null

    /**
     * Guarded by `lock`; `refreshAllViews` iterates it while holding the lock.
     */
    val pendingViews = ArrayList<WebViewEntry>()
    val lock = ReentrantLock()

    // -------------------------------------------------------------------------
    // InterceptionListener
    // -------------------------------------------------------------------------

    override fun onEvent(event: InterceptionEvent) {
        userAgentSession ?: return
        when (event.state) {
            RenderState.START -> {
                DoctorAppController.instance?.let { controller ->
                    if (controller.isAwaitingReport()) {
                        controller.model.monitorModel?.active = true
                    }
                }
            }

            RenderState.END -> {
                DoctorAppController.instance?.requestBotMetrics()
                val session = SdkController.findSession(event.url) ?: return
                // The URL-decoded data is split on "|", and only three or more parts yield a
                // source: for example "a|7|b" gives PrefixedValue("a", "b"), while "a|b" gives
                // null and no task is started.
                val decoded = URLDecoder.decode(event.data, "UTF-8")
                val parts = decoded.split("|")
                val source = if (parts.size > 2) {
                    // Fails when the middle part is not a number.
                    parts[1].toInt()
                    PrefixedValue(parts[0], parts[2])
                } else null
                if (source != null) {
                    session.scope.launch { SessionEntryTask(session, source).execute() }
                }
            }

            else -> {}
        }
    }

    fun onPageStarted(view: WebView, url: String) {
        injectCaptchaListener(view)
        if (sessionStorageSession != null) {
            SdkController.getSessionModel(url)?.let { model ->
                syncSessionStorage(view, model, ::onCaptchaVisibilityChanged)
            }
        }
        val controller = DoctorAppController.instance ?: return
        // A BOT_DEFENDER controller awaiting a report gets a "PhantomJS/" agent with the model's
        // uuid, until the monitor model is marked active. In every other case it is null, which
        // makes WebView fall back to its default agent.
        val ua: String? = if (controller.mode == DefenderMode.BOT_DEFENDER && controller.isAwaitingReport()) {
            val model = controller.model
            if (model.monitorModel?.active != true) {
                "PhantomJS/%@".replace("%@", model.uuid)
            } else null
        } else null
        // Assigns the agent only when it differs from the current one.
        if (view.settings.userAgentString != ua) {
            view.settings.userAgentString = ua
        }
    }

    fun refreshAllViews() {
        lock.lock()
        for (item in pendingViews) {
            val url = item.webView.url ?: continue
            sessionStorageSession ?: continue
            SdkController.getSessionModel(url)?.let { model ->
                syncSessionStorage(item.webView, model, ::onCaptchaDismissed)
            }
        }
        lock.unlock()
    }

    companion object {
        fun onCaptchaVisibilityChanged(isCaptchaVisible: Boolean) {
            if (isCaptchaVisible) {
                DoctorAppController.instance?.markAccountDefenderReady()
            }
        }

        /**
         * Stores the payload in the page's session storage and reports whether that worked;
         * reports false right away when session storage is not the interception mode.
         */
        fun syncSessionStorage(
            view: WebView,
            json: ClientPayload,
            dataStateCallback: (Boolean) -> Unit
        ) {
            if (SdkController.webViewMode != WebViewInterceptionMode.SESSION_STORAGE) {
                dataStateCallback(false)
                return
            }
            view.evaluateJavascript(
                """(function(){try { sessionStorage.setItem("_pxmd", "${json.toJson()}"); } catch(e) { return "error"; } return "ok"})()"""
            ) { result ->
                val ok = result == "\"ok\""
                dataStateCallback(ok)
            }
        }

        /**
         * Marks the account defender ready whatever the flag says, unlike
         * `onCaptchaVisibilityChanged`.
         */
        fun onCaptchaDismissed(isCaptchaVisible: Boolean) {
            DoctorAppController.instance?.markAccountDefenderReady()
        }

        fun injectCaptchaListener(view: WebView) {
            view.evaluateJavascript(
                "(function() { window.addEventListener('pxCaptcha', function(e) { pxCaptcha.handleEvent(JSON.stringify(e.detail)); }) })();",
                ::ignoreUrl
            )
        }

        /**
         * No-op callback, so the injection script's result is discarded.
         */
        fun ignoreUrl(result: String) {
        }
    }
}
