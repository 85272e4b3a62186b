/*
 * Checks when touches are sent for two app ids. A first touch causes a first_touch_event request
 * for each id, and ten more taps fill the list and cause capacity_is_full. A scheduled_report
 * request follows. After the app goes to the background a touch is dropped, while the first touch
 * on a new activity causes a fresh first_touch_event. The sent helper reads the PX21218 touch list
 * of each matching request, parsed from its string form.
 */
package com.dalvitro.mobile_sdk.detections

import android.view.MotionEvent
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TouchDetectionTest {
    private val foreground = Foreground()

    @After fun end() {
        foreground.background()
        SdkTestSupport.restart()
    }

    @Test fun touchesGoOutOnFirstTouchWhenFullAndWhenIdleAndStopInBackground() {
        val collector = SdkTestSupport.collector()
        val policy = HSPolicy().apply {
            detectionPolicy.allowDeviceMotionDetection = false
            // Interception and motion detection are both off, leaving touches as the only
            // detection being checked.
            automaticInterceptorPolicy.interceptorType = HSAutomaticInterceptorType.NONE
        }
        DalviTro.start(app, arrayListOf("PXapp1", "PXapp2"), policy)
        // Both ids must have a token before the first touch, so that each gets its own requests.
        waitFor { listOf("PXapp1", "PXapp2").all { DalviTro.BD.headersForURLRequest(it)[ConfigKey.PX_AUTHORIZATION.value] != null } }
        var activity = foreground.open()
        // A tap: down and up at one spot, the up a repeat.
        fun touch(x: Int, y: Int) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x.toFloat(), y.toFloat(), 0))
        }
        // Each app id keeps and sends its own copy of the touches.
        fun sent(reason: String, appId: String = "PXapp1") = collector.received("/mobile")
            .filter { it.reason() == reason && it.fields["appId"] == appId }
            .map { JSONArray(it.activity.getJSONObject("d").getString("PX21218")) }

        touch(5, 5)
        waitFor { sent("first_touch_event").isNotEmpty() && sent("first_touch_event", "PXapp2").isNotEmpty() }
        assertEquals(1, sent("first_touch_event")[0].length())
        assertTrue(sent("first_touch_event")[0].getString(0).contains("x=5, y=5"))
        assertTrue(sent("first_touch_event", "PXapp2")[0].getString(0).contains("x=5, y=5"))
        // Taps land at x = 10, 20 … 100 on y = 7. The full list holds ten entries with ten
        // different positions once the time part is cut off.
        for (i in 1..10) touch(i * 10, 7)
        waitFor { sent("capacity_is_full").isNotEmpty() }
        val full = sent("capacity_is_full")[0]
        assertEquals(10, (0 until full.length()).map { full.getString(it).substringBefore(", time") }.toSet().size)
        // The list grew to ten without a second first-touch request.
        assertEquals(listOf("first_touch_event", "capacity_is_full"), collector.received("/mobile")
            .filter { it.fields["appId"] == "PXapp1" }.map { it.reason() }
            .filter { it == "first_touch_event" || it == "capacity_is_full" }.take(2))
        // scheduled_report gets its own wait limit of 15_000 instead of waitFor's usual one.
        waitFor(15_000) { sent("scheduled_report").isNotEmpty() }

        foreground.background()
        waitFor { sent("app_went_to_background").isNotEmpty() }
        // This tap goes to the closed activity, so it must not show up in any later first-touch
        // list.
        touch(2, 2)
        activity = foreground.open()
        touch(3, 3)
        // last() is the request sent after reopening; its list holds the (3, 3) tap.
        waitFor { sent("first_touch_event").last().toString().contains("x=3, y=3") }
        assertTrue(sent("first_touch_event").none { it.toString().contains("x=2, y=2") })
    }
}
