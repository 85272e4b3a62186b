/*
 * Checks that MotionInterceptor listens to the accelerometer and magnetic sensors while an
 * activity is open, and that it turns their readings into orientation samples sent with the
 * first-touch request. Both sensors are added to the shadow SensorManager before DalviTro.start,
 * one event of each kind is fed in, and a touch on the activity's decor view triggers the request.
 * Sending the app to the background must then remove every listener.
 */
package com.dalvitro.mobile_sdk.detections

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.MotionEvent
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.detections.device.motion_interception.MotionInterceptor
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MotionDetectionTest {
    private val foreground = Foreground()

    @After fun end() {
        foreground.background()
        SdkTestSupport.restart()
    }

    @Test fun orientationSamplesGoOutWithTouchesAndSensorsStopInBackground() {
        val collector = SdkTestSupport.collector()
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Both sensors are added before start so the SDK finds them when it looks them up.
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
        val compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also { sensors.addSensor(it) }
        DalviTro.start(app, "PXapp1", HSPolicy())
        waitFor { DalviTro.BD.headersForURLRequest("PXapp1")[ConfigKey.PX_AUTHORIZATION.value] != null }
        val activity = foreground.open()
        waitFor { sensors.hasListener(MotionInterceptor, accelerometer) && sensors.hasListener(MotionInterceptor, compass) }

        // The vector (0, 4.9, 8.5) is about 9.81 long and leans atan(4.9 / 8.5), about 29.96
        // degrees, off the z axis. It has no x part, so the roll is 0 and the pitch comes out just
        // short of -30, read as -29.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 4.9f, 8.5f)).build())
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, floatArrayOf(0f, 22f, -40f)).build())
        waitFor { MotionInterceptor.samplesByKey["PXapp1"]?.isNotEmpty() == true }
        activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        waitFor { collector.received("/mobile").any { it.reason() == "first_touch_event" } }
        val samples = collector.received("/mobile").first { it.reason() == "first_touch_event" }
            .activity.getJSONObject("d").getJSONArray("PX21217")
        assertEquals(1, samples.length())
        // Pitch, roll, azimuth in degrees, then ms since start: the device leans 30 degrees towards its user.
        assertEquals(-29, samples.getJSONArray(0).getInt(0))
        assertEquals(0, samples.getJSONArray(0).getInt(1))

        foreground.background()
        waitFor { !sensors.hasListener(MotionInterceptor) }
        // Once every listener is gone, the collecting flag is false as well.
        assertFalse(MotionInterceptor.collecting)
    }
}
