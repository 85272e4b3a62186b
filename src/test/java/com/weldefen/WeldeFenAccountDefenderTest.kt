package com.weldefen

import android.os.Looper
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.facebook.react.JsCallPlayer
import com.facebook.react.ReactApplication
import com.torlelor.android.plus.MainActivity
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeldeFenAccountDefenderTest {
    @After fun end() = SdkTestSupport.restart()

    @Test fun accountDefenderCallsFromJavaScriptReachTheCollector() {
        val collector = SdkTestSupport.collector()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val out = ByteArrayOutputStream()
        val player = JsCallPlayer((activity.application as ReactApplication).reactHost!!, activity, PrintStream(out, true))
        val calls = """
            WeldeFen.startWithAppId ["PXapp1", {}]
            WeldeFen.setAdditionalData [{"plan": "gold"}, null]
            WeldeFen.setUserId ["user-7", null]
            WeldeFen.registerOutgoingUrlRequest ["https://api.example/a", null]
        """.trimIndent()
        player.play(calls.reader().buffered()) { Thread.sleep(1_000); shadowOf(Looper.getMainLooper()).idle() }
        val events = { collector.received("/mobile").filter { it.reason() == "account_defender_event" }.map { it.activity.getJSONObject("d") } }
        waitFor { events().any { JSONArray(it.getString("PX1208")).length() == 1 } }
        val first = events().first()
        assertEquals("user-7", first.getString("PX1163"))
        assertEquals("gold", JSONObject(first.getString("PX21219")).getString("plan"))
        assertEquals("https://api.example/a", JSONArray(events().last().getString("PX1208")).getString(0))
        assertTrue(out.toString(), out.toString().contains("WeldeFen.registerOutgoingUrlRequest resolved null"))
    }
}
