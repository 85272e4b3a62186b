package com.dalvitro.mobile_sdk

import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionStartTest {
    @After fun end() = SdkTestSupport.restart()

    @Test fun startSendsNewSessionAndStoresVidAndTokenAcrossRestart() {
        val collector = SdkTestSupport.collector()
        DalviTro.start(app, "PXapp1", HSPolicy())
        waitFor { DalviTro.BD.headersForURLRequest("PXapp1")[ConfigKey.PX_AUTHORIZATION.value]?.startsWith("3:") == true }
        val first = collector.received("/mobile").first()
        assertEquals("new_session", first.reason())
        assertEquals("PXapp1", first.fields["appId"])
        val vid = DalviTro.vid("PXapp1")
        assertNotNull(vid)
        val token = DalviTro.BD.headersForURLRequest("PXapp1")[ConfigKey.PX_AUTHORIZATION.value]
        val prefs = app.getSharedPreferences("com.dalvitro.mobile_sdk.PXapp1", 0)
        waitFor { prefs.getString("token", null) == token && prefs.getString("vid", null) == vid }

        SdkTestSupport.restart()
        collector.received.clear()
        DalviTro.start(app, "PXapp1", HSPolicy())
        // Before the collector answers, the stored VID and token are back.
        waitFor { DalviTro.vid("PXapp1") == vid }
        waitFor { collector.received("/mobile").isNotEmpty() }
        assertEquals(vid, collector.received("/mobile").first().fields["vid"])
    }
}
