/*
 * Checks the timing detections sent with each /mobile request. The SDK starts for PXapp1, and
 * Foreground opens the app and sends it to the background. The first request is then compared with
 * the one whose reason is app_went_to_background.
 */
package com.dalvitro.mobile_sdk.detections

import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ActivityDurationTest {
    private val foreground = Foreground()

    @After fun end() {
        foreground.background()
        SdkTestSupport.restart()
    }

    @Test fun durationsAndUsageGoOutWithEachRequest() {
        val collector = SdkTestSupport.collector()
        // Motion detection is off, so the test needs no sensors.
        val policy = HSPolicy().apply { detectionPolicy.allowDeviceMotionDetection = false }
        DalviTro.start(app, "PXapp1", policy)
        waitFor { DalviTro.BD.headersForURLRequest("PXapp1")[ConfigKey.PX_AUTHORIZATION.value] != null }
        foreground.open()
        foreground.background()
        waitFor { collector.received("/mobile").any { it.reason() == "app_went_to_background" } }

        val first = collector.received("/mobile").first().activity.getJSONObject("d")
        val background = collector.received("/mobile").first { it.reason() == "app_went_to_background" }.activity.getJSONObject("d")
        // Turns the PX21241 array of {event, duration_ms} objects into a map. associate keeps
        // first-seen order, so the key order checked below is the order of the array, and a
        // repeated event would keep its first place with its last duration.
        fun JSONObject.durations() = getJSONArray("PX21241").let { a ->
            (0 until a.length()).associate { a.getJSONObject(it).getString("event") to a.getJSONObject(it).getLong("duration_ms") } }
        assertEquals(listOf("AppLaunch", "AppForeground", "AppInactive", "AppBackground", "ApiRequest", "UserTouch"),
            background.durations().keys.toList())
        // Durations only grow between requests: the background request's AppLaunch figure is at
        // least the first request's.
        assertTrue(background.durations()["AppLaunch"]!! >= first.durations()["AppLaunch"]!!)
        assertTrue(background.durations()["AppForeground"]!! >= 0)
        assertTrue(background.durations()["ApiRequest"]!! >= 0)
        // The resume counter goes up with each request that carries detections.
        assertEquals(first.getInt("PX345") + 1, background.getInt("PX345"))
        assertTrue(background.getLong("PX351") >= first.getLong("PX351"))
    }
}
