/*
 * Shared helpers for the SDK tests. They provide a local collector for app ids PXapp1 and PXapp2,
 * a polling wait that keeps the main looper running, a page load with client callbacks, and a
 * lookup of the session's authorization. They also reset the SDK's state held in singletons and
 * static fields. Tests call restart or end from @After, since that state would otherwise carry
 * into the next test.
 */
package com.dalvitro.mobile_sdk

import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.dalvitro.collector.CollectorServer
import com.dalvitro.mobile_sdk.exception_handler.CrashReporter
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.detections.device.touch_interception.StopDetectionCoroutine
import com.dalvitro.mobile_sdk.detections.device.touch_interception.TouchInterceptor
import com.dalvitro.mobile_sdk.doctor_app.ui.HSDoctorActivity
import com.dalvitro.mobile_sdk.extensions.ShakeDetector
import com.dalvitro.mobile_sdk.local_data.LocalDataStore
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import com.dalvitro.mobile_sdk.main.HSBotDefender
import com.dalvitro.mobile_sdk.session.SdkController
import com.weldefen.WeldeFenModule
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the collector replacement, and ends the SDK's process-wide state as a process end would. */
object SdkTestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Clearing the received record means each test sees only its own requests.
     */
    fun collector(): CollectorServer = CollectorServer.start("PXapp1", "PXapp2").also { it.received.clear() }

    /** Runs the main looper until [condition] holds, for at most [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // Each pass idles the main looper before checking, so posted callbacks have run. It polls
        // every 20 ms and fails with "timed out" once the timeout passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /** What a process restart clears: the sessions, the refresh timer, touch detection and its app ids, the storage set-up, the delegate, crash and log reporting, WeldeFen's start, the registered web views, the doctor's last shake. */
    fun restart() {
        // A copy of the sessions is iterated, so removing each one does not change the list being
        // walked.
        SdkController.sessions.toList().forEach { SdkController.removeSession(it) }
        SdkController.timer?.cancel()
        SdkController.timer = null
        SdkController.lastEventTime = 0
        // Detection is stopped and its touches cleared on TouchInterceptor's own dispatcher.
        runBlocking(TouchInterceptor.dispatcher) {
            StopDetectionCoroutine()()
            TouchInterceptor.state.touchesByKey.clear()
        }
        // Resetting the flag and the deferred makes the next start run the storage set-up again
        // and wait on a new signal.
        LocalDataStore.migrationStarted.set(false)
        LocalDataStore.initDeferred = CompletableDeferred()
        HSBotDefender.delegate = null
        CrashReporter.isStarted.set(false)
        CrashReporter.isRunning.set(false)
        CrashReporter.hasReported.set(false)
        // The previous handler is restored only while CrashReporter is still installed; any other
        // handler is left in place.
        if (Thread.getDefaultUncaughtExceptionHandler() === CrashReporter) {
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter.previousHandler)
        }
        LogSubmitter.logEndpoint = null
        // WeldeFenModule's static "hasStarted" is cleared through reflection so its start runs
        // again in the next test.
        WeldeFenModule::class.java.getDeclaredField("hasStarted").apply { isAccessible = true }.setBoolean(null, false)
        SdkController.interceptionRegistry.pendingViews.clear()
        // The shake listener lives as long as the process; it drops a shake within 400 ms of the last.
        (HSDoctorActivity::class.java.getDeclaredField("shakeDetector").apply { isAccessible = true }.get(null) as ShakeDetector).lastShakeTime = 0
    }

    /** The end of a test: a restart, and the next test's process opens its own DataStore file. */
    fun end() {
        restart()
        // The top-level "preferencesStore" property is set to null, so the next access opens a new
        // DataStore.
        Class.forName("com.dalvitro.mobile_sdk.local_data.DataStoreProviderKt").getDeclaredField("preferencesStore")
            .apply { isAccessible = true }.set(null, null)
    }

    /** Loads [url] in [webView] as a successful page load, with its client callbacks. */
    fun loadPage(webView: WebView, url: String) {
        // Success callbacks are enabled before loadUrl. Idling then runs the client callbacks the
        // load posted.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        webView.loadUrl(url)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * This is the PX_AUTHORIZATION value among the headers the SDK adds for a request of that app
     * id, or null if absent.
     */
    fun authorization(appId: String?): String? =
        DalviTro.BD.headersForURLRequest(appId)[ConfigKey.PX_AUTHORIZATION.value]

    /** Waits until the session of [appId] has a token from the collector, and returns its authorization value. */
    fun awaitToken(appId: String): String {
        // The tests take an authorization starting with "3:" as one that carries a token from the
        // collector.
        waitFor { authorization(appId)?.startsWith("3:") == true }
        return authorization(appId)!!
    }
}
