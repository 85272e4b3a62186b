/*
 * Checks that process lifecycle changes and the periodic refresh each produce a report at the
 * collector. The reports are "app_went_to_background", "app_returned_from_background" after more
 * than a minute away, and one "token_scheduled_update" per refresh window. Lifecycle events are
 * pushed straight into ProcessLifecycleOwner's registry. The test ends with SdkTestSupport.end,
 * which also drops the DataStore handle.
 */
package com.dalvitro.mobile_sdk

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.awaitToken
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.dalvitro.mobile_sdk.session.SdkController
import com.dalvitro.mobile_sdk.session.SessionRefreshTask
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppLifecycleTest {
    @After fun end() = SdkTestSupport.end()

    /** What ProcessLifecycleOwner tells its observers when the app's first activity starts or its last one stops. */
    private fun process(event: Lifecycle.Event) =
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).handleLifecycleEvent(event)

    @Test fun backgroundReturnAndPeriodicRefreshReachTheCollector() {
        val collector = SdkTestSupport.collector()
        // The process is marked resumed before start so that the SDK begins in the foreground.
        process(Lifecycle.Event.ON_RESUME)
        DalviTro.start(app, "PXapp1", HSPolicy())
        awaitToken("PXapp1")
        // The lambda re-reads the collector on every call, so each waitFor sees new requests.
        val reasons = { collector.received("/mobile").map { it.reason() } }

        process(Lifecycle.Event.ON_STOP)
        waitFor { "app_went_to_background" in reasons() }
        // Going to the background stops the refresh timer.
        assertNull(SdkController.timer)

        // More than a minute after the session's last update, the app comes back.
        SdkController.sessions.first().sessionState.lastEventTime -= 61_000
        process(Lifecycle.Event.ON_RESUME)
        waitFor { "app_returned_from_background" in reasons() }
        // In the foreground the five-minute timer runs its refresh; a second run within the window sends nothing.
        assertNotNull(SdkController.timer)
        // The refresh task is run directly twice instead of waiting five minutes. After half a
        // second, only one scheduled update has been sent, because the second run falls within the
        // window.
        SessionRefreshTask().run()
        SessionRefreshTask().run()
        waitFor { "token_scheduled_update" in reasons() }
        Thread.sleep(500)
        assertEquals(1, reasons().count { it == "token_scheduled_update" })
    }
}
