package com.dalvitro.mobile_sdk.detections

import android.os.Build
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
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

    @Test fun deviceAppAndUsageReachTheFirstRequest() {
        val collector = SdkTestSupport.collector()
        DalviTro.start(app, "PXapp1", HSPolicy())
        waitFor { collector.received("/mobile").isNotEmpty() }
        val d = collector.received("/mobile").first().activity.getJSONObject("d")
        println(d.toString(2))
        assertEquals(Build.MANUFACTURER, d.getString("PX1214"))
        assertEquals(Build.VERSION.RELEASE, d.getString("PX320"))
        assertEquals(TimeZone.getDefault().id, d.getString("PX21243"))
        assertEquals(app.packageName, d.getString("PX342"))
        assertEquals(0, d.getInt("PX345"))
        val activities = d.getJSONArray("PX21241")
        assertEquals("AppLaunch", activities.getJSONObject(0).getString("event"))
    }
}
