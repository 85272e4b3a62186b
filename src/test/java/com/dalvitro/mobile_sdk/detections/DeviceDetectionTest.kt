/*
 * Seeds the Robolectric device with an Android ID and a sticky battery broadcast before the SDK
 * starts. It then reads the first /mobile request's detection object and compares each field with
 * the seeded value or with what Build, TimeZone and the package report.
 */
package com.dalvitro.mobile_sdk.detections

import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.configurations.PayloadConstant
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DeviceDetectionTest {
    @After fun end() = SdkTestSupport.restart()

    @Test fun deviceBatteryAndAppReachTheRequest() {
        val collector = SdkTestSupport.collector()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c0d1e2b4a67")
        // The broadcast is sticky, so a receiver the SDK registers later still gets this intent
        // when it registers.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80)
            .putExtra("technology", "Li-ion").putExtra("temperature", 315).putExtra("voltage", 4200))
        DalviTro.start(app, "PXapp1", HSPolicy())
        waitFor { collector.received("/mobile").isNotEmpty() }
        val d = collector.received("/mobile").first().activity.getJSONObject("d")
        assertEquals(Build.MANUFACTURER, d.getString("PX1214"))
        assertEquals(Build.VERSION.RELEASE, d.getString("PX320"))
        assertEquals(TimeZone.getDefault().id, d.getString("PX21243"))
        assertEquals("5f3a9c0d1e2b4a67", d.getString("PX344"))
        // PX347 holds a JSON array as a string, hence the escaped text in the comparison.
        assertEquals("[\"android_id\"]", d.getString("PX347"))
        assertEquals(PayloadConstant.CELLULAR.value, d.getString("PX317"))
        assertEquals(80, d.getInt("PX415"))
        assertEquals("Li-ion", d.getString("PX419"))
        // The broadcast's temperature is in tenths of a degree Celsius, so 315 arrives as 31.5.
        assertEquals(31.5, d.getDouble("PX418"), 0.001)
        assertEquals(app.packageName, d.getString("PX342"))
    }
}
