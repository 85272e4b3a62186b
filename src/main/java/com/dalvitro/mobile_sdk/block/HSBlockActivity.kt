package com.dalvitro.mobile_sdk.block

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.configurations.HeaderValue
import com.dalvitro.mobile_sdk.configurations.WebViewDefaults
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import com.dalvitro.mobile_sdk.models.PrefixedValue
import com.dalvitro.mobile_sdk.session.ChallengeResultLambda
import com.dalvitro.mobile_sdk.session.SdkController
import com.dalvitro.mobile_sdk.web_view_interception.HSJavaScriptInterface
import com.dalvitro.mobile_sdk.web_view_interception.InterceptionEvent
import com.dalvitro.mobile_sdk.web_view_interception.InterceptionListener
import com.dalvitro.mobile_sdk.web_view_interception.RenderState
import kotlinx.coroutines.launch
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.withLock

/**
 * Shows the challenge page in a WebView. It reports the outcome to BlockManager or SdkController
 * only once, guarded by finished.
 */
internal class HSBlockActivity : AppCompatActivity(), InterceptionListener {
    private val finished = AtomicBoolean(false)
    private var appId: String? = null
    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val configuration = this.resources.configuration
        // The orientation is locked to the one at launch, so rotating does not recreate the
        // activity and reload the challenge.
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        } else if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        }

        this.setContentView(R.layout.activity_hs_block)
        supportActionBar?.hide()

        // The callback is registered disabled, so back presses take the default path. onDestroy
        // then reports the cancellation.
        this.onBackPressedDispatcher.addCallback(this, false) {
            finishBlock()
        }

        // Retrieve the information from the intent
        this.intent.getStringExtra("vid")
        appId = this.intent.getStringExtra("appId")
        val page = this.intent.getStringExtra("page")
        if (page != null) {
            var error: String? = null
            // The active block is read under queueLock, the same lock the other
            // BlockManager.activeBlock reads use.
            val details = BlockManager.queueLock.withLock { BlockManager.activeBlock?.clientPayload }

            try {
                val container = this.findViewById<FrameLayout>(R.id.block_container)
                webView = WebView(this)
                webView!!.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                container.addView(webView)

                webView!!.isVerticalScrollBarEnabled = true
                webView!!.isHorizontalScrollBarEnabled = true
                webView!!.webViewClient = BlockWebViewClient(details).also { it.activity = this }

                // Append our present token / identifier to the current user agent of the WebView
                val settings = webView!!.settings
                settings.userAgentString = (webView!!.settings.userAgentString + " "
                        + HeaderValue.PX_USER_AGENT.value() + DalviTro.sdkVersion())

                // Configure the WebView
                webView!!.settings.javaScriptEnabled = true
                webView!!.settings.domStorageEnabled = true

                val hsjsi = HSJavaScriptInterface()
                hsjsi._internal.listener = this
                // The loaded page reaches this interface by the name "pxCaptcha". Its events come
                // back through onEvent.
                webView!!.addJavascriptInterface(hsjsi, "pxCaptcha")

                // Load the captcha
                webView!!.loadDataWithBaseURL(
                    "https://captcha.example",
                    page,
                    "text/html",
                    WebViewDefaults.BLANK, ""
                )

                // In doctor app summary state, mark the mobile check when the page contains "m=1".
                val controller = DoctorAppController.instance
                if (controller != null && controller.isSummaryState() && page.contains("m=1")) {
                    controller.model.nativeModel?.mobile = true
                }
            } catch (e: Exception) {
                // Any setup failure is turned into a logged message, followed by a not-rendered
                // notification and cancellation.
                error = "WebView setup failed (${e.javaClass.name}): ${e.message ?: "no detail"}"
            }

            if (error != null) {
                LogSubmitter.submitLog(hashMapOf(LogField.ERROR.value to error))
                BlockManager.notifySession(false, this.appId)
                finishBlock()
            }
        } else {
            // Nothing to show without a page
            LogSubmitter.submitLog(hashMapOf(LogField.ERROR.value to "Missing 'page' intent extra"))
            BlockManager.notifySession(false, this.appId)
            finishBlock()
        }
    }

    override fun onDestroy() {
        // If the activity finishes without a prior finishBlock/finishWithResult, make sure
        // the session still gets notified. finishBlock() / finishWithResult() guard against
        // double-firing via [finished], so calling finishBlock() here is safe.
        if (this.isFinishing) {
            finishBlock()
        }

        // Tear down the WebView to prevent leaks via a Javascript Interface or otherwise.
        webView?.let { wv ->
            (wv.parent as? ViewGroup)?.removeView(wv)
            // The WebView is detached before stopLoading/destroy so the view tree no longer
            // references it.
            wv.stopLoading()
            wv.destroy()
        }
        webView = null

        super.onDestroy()
    }

    override fun onPause() {
        // The WebView is paused before the activity and resumed after it.
        webView?.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    internal fun finishWithResult(result: PrefixedValue) {
        // Whichever of finishWithResult or finishBlock runs first wins, and later calls do
        // nothing. If neither appId nor a block title is present, the activity finishes without
        // reporting, and finished stays true.
        if (this.finished.compareAndSet(false, true)) {
            val resolvedAppId = this.appId
                ?: BlockManager.queueLock.withLock { BlockManager.activeBlock?.appId }
                ?: run { this.finish(); return }
            val sessionHolder = BlockManager.sessionHolder
            if (sessionHolder != null) {
                // The result is posted on SdkController.scope so it completes after this
                // activity is gone.
                SdkController.scope.launch {
                    ChallengeResultLambda(resolvedAppId, result).invokeSuspend()
                }
            }
            this.finish()
        }
    }

    override fun onEvent(event: InterceptionEvent) {
        // Events arriving after the challenge has finished are dropped.
        if (this.finished.get()) return

        when (event.state) {
            // These two states notify the session; END reports the solved challenge's token
            // (URL-encoded "type|number|value"); all others are ignored.
            RenderState.RENDERED, RenderState.NOT_RENDERED -> {
                val captchaRendered = event.state == RenderState.RENDERED
                BlockManager.notifySession(captchaRendered, this.appId)
            }
            RenderState.END -> URLDecoder.decode(event.data, "UTF-8").split("|").takeIf { it.size > 2 }
                ?.let { finishWithResult(PrefixedValue(it[0], it[2])) }
            else -> {}
        }
    }

    internal fun finishBlock() {
        if (this.finished.compareAndSet(false, true)) {
            val resolvedAppId = this.appId
                ?: BlockManager.queueLock.withLock { BlockManager.activeBlock?.appId }
                ?: run { this.finish(); return }
            val sessionHolder = BlockManager.sessionHolder
            if (sessionHolder != null) {
                SdkController.postChallengeCancelled(resolvedAppId)
            }
            this.finish()
        }
    }
}
