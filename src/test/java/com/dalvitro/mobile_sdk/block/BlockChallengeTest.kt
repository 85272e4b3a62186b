/*
 * Tests of the challenge flow. handleBlockResponse turns a block response into a pending block,
 * HSBlockActivity opens once the app is in the foreground, and the page's pxCaptcha events decide
 * whether callers get SOLVED or CANCELLED and which delegate calls fire. The companion holds
 * helpers other tests can reuse: starting the SDK, recording delegate events with their thread,
 * building the started activity with Robolectric, and playing page events into its bridge. After
 * each test, BlockManager's active and pending blocks are cleared before the support restart, so a
 * block left by one test cannot open in the next.
 */
package com.dalvitro.mobile_sdk.block

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.main.HSBotDefenderChallengeResult.CANCELLED
import com.dalvitro.mobile_sdk.main.HSBotDefenderChallengeResult.SOLVED
import com.dalvitro.mobile_sdk.main.HSBotDefenderDelegate
import com.dalvitro.mobile_sdk.main.HSBotDefenderErrorType
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.dalvitro.mobile_sdk.session.SdkController
import com.dalvitro.mobile_sdk.web_view_interception.HSJavaScriptInterface
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The challenge: a block response opens HSBlockActivity, whose page a test plays through `pxCaptcha`. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlockChallengeTest {
    companion object {
        /**
         * A captcha block for PXapp1 with an inline page.
         */
        const val BLOCK = """{"action":"captcha","appId":"PXapp1","page":"<html><body>challenge m=1</body></html>"}"""

        /** The next activity the app started, created as the system would; null when none was started. */
        internal fun startedBlock(): ActivityController<HSBlockActivity>? =
            shadowOf(SdkTestSupport.app).nextStartedActivity?.let { Robolectric.buildActivity(HSBlockActivity::class.java, it).setup() }

        internal fun awaitBlock(): ActivityController<HSBlockActivity> {
            var block: ActivityController<HSBlockActivity>? = null
            // The activity starts asynchronously, so the helper polls and keeps the controller
            // that ended the wait.
            waitFor { startedBlock().also { block = it } != null }
            return block!!
        }

        /**
         * The page's WebView is the first child of the block container.
         */
        internal fun webView(block: HSBlockActivity) = block.findViewById<FrameLayout>(R.id.block_container).getChildAt(0) as WebView

        /** What the challenge page sends through `pxCaptcha`. */
        internal fun play(block: HSBlockActivity, vararg events: String) {
            val page = shadowOf(webView(block)).getJavascriptInterface("pxCaptcha") as HSJavaScriptInterface
            events.forEach { page.handleEvent(it) }
        }

        const val RENDERED = """{"state":"RENDERED","url":"PXapp1"}"""
        /**
         * An END event carrying data for PXapp1; the solved test expects it to become the token
         * 3:solvedtoken.
         */
        const val SOLVED_TOKEN = """{"state":"END","url":"PXapp1","data":"HIGH%7C0%7Csolvedtoken"}"""

        /** Records the delegate's events, each with whether it came on the main thread. */
        fun recordDelegate(): MutableList<String> {
            // The list is synchronized because delegate calls may arrive on other threads.
            val events = java.util.Collections.synchronizedList(mutableListOf<String>())
            // Events that arrive off the main looper get the off main suffix, so comparing the
            // exact list also checks the thread.
            fun add(name: String, appId: String) { events += "$name $appId" + if (Looper.myLooper() == Looper.getMainLooper()) "" else " off main" }
            DalviTro.BD.delegate = object : HSBotDefenderDelegate {
                override fun botDefenderRequestBlocked(url: String?, appId: String) = add("blocked", appId)
                override fun botDefenderChallengeSolved(appId: String) = add("solved", appId)
                override fun botDefenderChallengeCancelled(appId: String) = add("cancelled", appId)
                override fun botDefenderChallengeRendered(appId: String) = add("rendered", appId)
                override fun botDefenderChallengeRenderFailed(appId: String) = add("renderFailed", appId)
                override fun botDefenderDidUpdateHeaders(headers: HashMap<String, String>, appId: String) {}
            }
            return events
        }

        /** Starts the SDK for PXapp1 and waits for the collector's token. */
        fun startSdk(policy: HSPolicy = HSPolicy()) {
            SdkTestSupport.collector()
            DalviTro.start(app, "PXapp1", policy)
            waitFor { DalviTro.BD.headersForURLRequest("PXapp1")[ConfigKey.PX_AUTHORIZATION.value]!!.startsWith("3:") }
        }

        fun endBlocks() {
            BlockManager.activeBlock = null
            BlockManager.pendingBlocks.clear()
        }
    }

    @After fun end() {
        endBlocks()
        SdkTestSupport.restart()
    }

    @Test fun handleBlockResponseShowsOneChallengePerAppIdInTheForegroundAndReportsSolved() {
        startSdk()
        val events = recordDelegate()
        val results = mutableListOf<String>()
        // The app's process is reported as cached, so blocks must wait rather than open an
        // activity.
        val processes = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        val background = ActivityManager.RunningAppProcessInfo(app.packageName, 1, null)
            .apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }
        processes.setProcesses(listOf(background))

        // A block for an app id with no session is refused.
        assertFalse(DalviTro.BD.handleBlockResponse("""{"action":"captcha","appId":"PXother"}""", null) { results += "$it" })
        assertTrue(DalviTro.BD.handleBlockResponse(BLOCK, "https://shop.example/cart") { results += "first $it" })
        // A second block for the same app id still returns true, but only one block stays pending,
        // so both callbacks wait on one challenge.
        assertTrue(DalviTro.BD.handleBlockResponse(BLOCK, null) { results += "second $it" })
        waitFor { events.contains("blocked PXapp1") && BlockManager.pendingBlocks.size == 1 }
        // No activity opens while the app is in the background.
        assertNull(startedBlock())

        // Marking the process foreground and calling the controller's onStart opens the pending
        // block.
        processes.setProcesses(listOf(background.apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }))
        SdkController.onStart(ProcessLifecycleOwner.get())
        val block = awaitBlock().get()
        // The page is loaded with the fixed captcha base URL checked here.
        assertEquals("https://captcha.example", shadowOf(webView(block)).lastLoadDataWithBaseURL.baseUrl)
        play(block, RENDERED, SOLVED_TOKEN)
        waitFor { results.size == 2 }

        // Both callers get SOLVED; the results are sorted because the order of the callbacks is
        // not fixed.
        assertEquals(listOf("first SOLVED", "second SOLVED"), results.sorted())
        // No second activity was started, because one challenge answered both callers.
        assertNull(startedBlock())
        assertTrue(block.isFinishing)
        // The delegate hears blocked once per call but rendered and solved only once, and all of
        // them on the main thread, since none carries the suffix.
        assertEquals(listOf("blocked PXapp1", "blocked PXapp1", "rendered PXapp1", "solved PXapp1"), events)
        assertEquals("3:solvedtoken", DalviTro.BD.headersForURLRequest("PXapp1")[ConfigKey.PX_AUTHORIZATION.value])
    }

    @Test fun suspendHandleBlockResponseReturnsCancelledOnBack() {
        startSdk()
        val events = recordDelegate()
        // async on the SDK's scope runs the suspending variant, which returns the result instead
        // of taking a callback.
        val result = SdkController.scope.async { DalviTro.BD.handleBlockResponse(BLOCK, null) }
        val controller = awaitBlock()
        // NOT_RENDERED leads to renderFailed, and the back press that follows cancels the
        // challenge.
        play(controller.get(), """{"state":"NOT_RENDERED","url":"PXapp1"}""")
        controller.get().onBackPressedDispatcher.onBackPressed()
        // The activity is driven through pause, stop and destroy before the test waits for the
        // result.
        controller.pause().stop().destroy()
        waitFor { result.isCompleted }

        // runBlocking only collects a result that has already completed.
        assertEquals(CANCELLED, kotlinx.coroutines.runBlocking { result.await() })
        assertEquals(listOf("blocked PXapp1", "renderFailed PXapp1", "cancelled PXapp1"), events)
    }

    @Test fun blockWithoutPageFailsToRenderAndCancels() {
        startSdk()
        val events = recordDelegate()
        val results = mutableListOf<Any>()
        DalviTro.BD.handleBlockResponse("""{"action":"captcha","appId":"PXapp1"}""", null) { results += it }
        // With no page in the block, the activity finishes at once.
        assertTrue(awaitBlock().get().isFinishing)
        waitFor { results.isNotEmpty() }
        assertEquals(listOf(CANCELLED), results)
        assertEquals(listOf("blocked PXapp1", "renderFailed PXapp1", "cancelled PXapp1"), events)
    }

    @Test fun blockResponsesAndErrorBodies() {
        // A block is recognised at the top level or nested under data and pxResponse.
        assertTrue(DalviTro.BD.canHandleBlockResponse(BLOCK))
        assertTrue(DalviTro.BD.canHandleBlockResponse("""{"data":[{"pxResponse":{"action":"captcha","appId":"PXapp2"}}]}"""))
        // Both action and appId are required, and a body that is not JSON is rejected.
        assertFalse(DalviTro.BD.canHandleBlockResponse("""{"action":"captcha"}"""))
        assertFalse(DalviTro.BD.canHandleBlockResponse("""{"appId":"PXapp1"}"""))
        assertFalse(DalviTro.BD.canHandleBlockResponse("<html>"))

        // Every error type survives a round trip through errorBody and errorType.
        for (type in HSBotDefenderErrorType.entries) {
            assertEquals(type, DalviTro.BD.errorType(DalviTro.BD.errorBody(type)))
        }
        // An unknown px_error value or an empty object maps to UNKNOWN.
        assertEquals(HSBotDefenderErrorType.UNKNOWN, DalviTro.BD.errorType("""{"px_error":"other"}"""))
        assertEquals(HSBotDefenderErrorType.UNKNOWN, DalviTro.BD.errorType("{}"))
    }
}
