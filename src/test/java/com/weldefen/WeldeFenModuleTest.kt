package com.weldefen

import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.facebook.react.JsCallPlayer
import com.facebook.react.ReactApplication
import com.torlelor.android.plus.MainActivity
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** WeldeFen as JavaScript reaches it: through the app's package list, one call a line. */
@RunWith(RobolectricTestRunner::class)
class WeldeFenModuleTest {
  @After fun end() = SdkTestSupport.end()

  @Test fun javaScriptReachesAllTwelveMethodsAndHearsTheHeaders() {
    val collector = SdkTestSupport.collector()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val out = ByteArrayOutputStream()
    val js = JsCallPlayer((activity.application as ReactApplication).reactHost!!, activity, PrintStream(out, true))
    // The call's own answer; events may come in between.
    fun call(line: String): String {
      val before = out.size()
      val target = line.substringBefore(' ')
      js.call(line)
      waitFor { out.toString().substring(before).lines().any { it.startsWith(target) } }
      return out.toString().substring(before).lines().first { it.startsWith(target) }
    }

    assertEquals("WeldeFen.startWithAppIds resolved null",
      call("""WeldeFen.startWithAppIds [["PXapp1", "PXapp2"], {"detectionPolicy": {"allowTouchDetection": true}}]"""))
    waitFor {
      out.toString().lines().any { it.startsWith("event onBotDefenderEvent") && "PXapp2" in it && "\"X-PX-AUTHORIZATION\":\"3:" in it }
    }
    assertEquals("WeldeFen.startWithAppId resolved null", call("""WeldeFen.startWithAppId ["PXapp3", null]"""))
    assertEquals("WeldeFen.vid => \"${DalviTro.vid("PXapp1")}\"", call("""WeldeFen.vid ["PXapp1"]"""))
    assertEquals("WeldeFen.vid => null", call("""WeldeFen.vid ["PXapp3"]"""))
    assertEquals("WeldeFen.sdkVersion => \"5.0.1\"", call("WeldeFen.sdkVersion"))
    assertEquals("WeldeFen.challengeReferenceId => \"${DalviTro.BD.challengeReferenceId()}\"", call("WeldeFen.challengeReferenceId"))
    assertTrue(call("""WeldeFen.headersForURLRequest ["PXapp2"]""").contains("\"X-PX-VID\":\"${DalviTro.vid("PXapp2")}\""))
    assertEquals("WeldeFen.canHandleResponse => false", call("""WeldeFen.canHandleResponse ["{}"]"""))
    assertEquals("WeldeFen.handleResponse resolved 1", call("""WeldeFen.handleResponse ["{}"]"""))
    assertTrue(call("""WeldeFen.setCustomParameters [{"custom_param1": 3}, "PXapp3"]""").startsWith("WeldeFen.setCustomParameters rejected SET_CUSTOM_PARAMETERS_ERROR"))
    assertEquals("WeldeFen.setCustomParameters resolved null", call("""WeldeFen.setCustomParameters [{"custom_param1": 3}, "PXapp1"]"""))
    assertEquals("WeldeFen.setAdditionalData resolved null", call("""WeldeFen.setAdditionalData [{"plan": "gold"}, "PXapp1"]"""))
    assertEquals("WeldeFen.registerOutgoingUrlRequest resolved null", call("""WeldeFen.registerOutgoingUrlRequest ["https://shop.example/cart", "PXapp1"]"""))
    assertEquals("WeldeFen.setUserId resolved null", call("""WeldeFen.setUserId ["reader-1", "PXapp1"]"""))
    // A JS number goes out as its Kotlin text; the user id goes out with the additional data.
    waitFor {
      collector.received("/mobile").any {
        it.reason() == "account_defender_event" && it.fields["p1"] == "3.0" && it.activity.getJSONObject("d").let { d ->
          d.optString("PX1163") == "reader-1" && JSONObject(d.optString("PX21219", "{}")).optString("plan") == "gold"
        }
      }
    }
  }
}
