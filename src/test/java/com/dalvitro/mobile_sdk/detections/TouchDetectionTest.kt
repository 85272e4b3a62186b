package com.dalvitro.mobile_sdk.detections

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TouchDetectionTest {
    @After fun end() = SdkTestSupport.restart()

    @Test fun touchesGoOutOnFirstTouchWhenFullAndWhenIdleAndStopInBackground() {
        val collector = SdkTestSupport.collector()
        // A process start installs the manifest's providers; under Robolectric the test does.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val policy = HSPolicy().apply { detectionPolicy.allowDeviceMotionDetection = false }
        DalviTro.start(app, "PXapp1", policy)
        waitFor { DalviTro.BD.headersForURLRequest("PXapp1")[ConfigKey.PX_AUTHORIZATION.value] != null }
        var activity: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
        fun touch(x: Int, y: Int) = activity.get().window.decorView.dispatchTouchEvent(
            MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat(), 0))
        fun sent(reason: String) = collector.received("/mobile").filter { it.reason() == reason }
            .map { JSONArray(it.activity.getJSONObject("d").getString("PX21218")) }

        touch(5, 5)
        waitFor { sent("first_touch_event").isNotEmpty() }
        assertEquals(1, sent("first_touch_event")[0].length())
        assertTrue(sent("first_touch_event")[0].getString(0).contains("x=5, y=5"))
        // Twelve touches, two of them repeats: the ten kept fill the list.
        for (i in 1..10) { touch(i * 10, 7); if (i % 4 == 0) touch(i * 10, 7) }
        waitFor { sent("capacity_is_full").isNotEmpty() }
        assertEquals(10, sent("capacity_is_full")[0].length())
        assertEquals(1, sent("first_touch_event").size)
        waitFor(15_000) { sent("scheduled_report").isNotEmpty() }

        activity.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        waitFor { sent("app_went_to_background").isNotEmpty() }
        touch(2, 2)
        activity = Robolectric.buildActivity(Activity::class.java).setup()
        touch(3, 3)
        waitFor { sent("first_touch_event").size == 2 }
        assertEquals(1, sent("first_touch_event")[1].length())
        assertTrue(sent("first_touch_event")[1].getString(0).contains("x=3, y=3"))
        activity.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
