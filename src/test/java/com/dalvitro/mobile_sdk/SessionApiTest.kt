/*
 * Robolectric tests of what a started session exposes: the VID, SDK version and challenge
 * reference id that reach the collector, the request headers with and without a token, custom
 * parameters, and the delegate's header updates. Each test gets the fake collector from
 * SdkTestSupport.collector, starts PXapp1 and waits for its token with awaitToken before checking
 * anything. The After hook calls SdkTestSupport.end.
 */
package com.dalvitro.mobile_sdk

import android.os.Looper
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.authorization
import com.dalvitro.mobile_sdk.SdkTestSupport.awaitToken
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.configurations.HeaderValue
import com.dalvitro.mobile_sdk.main.HSBotDefenderDelegate
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionApiTest {
    @After fun end() = SdkTestSupport.end()

    @Test fun vidVersionAndReferenceIdAreTheOnesTheCollectorSees() {
        val collector = SdkTestSupport.collector()
        // vid must answer null before start, so the VID checked below can only have come from the
        // collector's reply.
        assertNull(DalviTro.vid("PXapp1"))
        DalviTro.start(app, "PXapp1", HSPolicy())
        awaitToken("PXapp1")
        // The VID the collector issued comes back with the next request.
        val vid = DalviTro.vid("PXapp1")
        DalviTro.AD.setUserId("reader-1", "PXapp1")
        // setUserId returns before its request goes out, so the test polls the collector's log;
        // last then picks the newest account_defender_event if more than one arrived.
        waitFor { collector.received("/mobile").any { it.reason() == "account_defender_event" } }
        val event = collector.received("/mobile").last { it.reason() == "account_defender_event" }
        assertEquals(vid, event.fields["vid"])
        // The event carries the challenge reference id under uuid and the SDK version string under
        // stag.
        assertEquals(DalviTro.BD.challengeReferenceId(), event.fields["uuid"])
        assertEquals(DalviTro.sdkVersion(), event.fields["stag"])
        // PXapp2 was never started, so it has no VID even while PXapp1 has one.
        assertNull(DalviTro.vid("PXapp2"))
    }

    @Test fun headersCarryTheTokenOnceThereIsOneAndFallBackOtherwise() {
        SdkTestSupport.collector()
        val noToken = HeaderValue.PX_AUTHORIZATION_NO_TOKEN.value
        // For a null app id, the helper's authorization value must be the no-token header value.
        assertEquals(noToken, authorization(null))
        DalviTro.start(app, "PXapp1", HSPolicy())
        awaitToken("PXapp1")
        val headers = DalviTro.BD.headersForURLRequest("PXapp1")
        assertEquals(DalviTro.vid("PXapp1"), headers[ConfigKey.PX_VID.value])
        // An app id with no session still gets headers: the no-token authorization, no VID key at
        // all, and the same UUID that PXapp1's headers carry, so the UUID is shared across app
        // ids.
        val fallback = DalviTro.BD.headersForURLRequest("PXapp2")
        assertEquals(noToken, fallback[ConfigKey.PX_AUTHORIZATION.value])
        assertFalse(fallback.containsKey(ConfigKey.PX_VID.value))
        assertEquals(headers[ConfigKey.PX_UUID.value], fallback[ConfigKey.PX_UUID.value])
    }

    @Test fun customParametersGoOutWithTheNextCollectorRequest() {
        val collector = SdkTestSupport.collector()
        // custom_param1 is expected to go out as p1, while custom_param11 is expected not to
        // appear as p11.
        val parameters = hashMapOf("custom_param1" to "gold", "custom_param11" to "dropped")
        // Before start the call throws with the START_WAS_NOT_CALLED message; after start it still
        // throws for an app id that has no session.
        val beforeStart = assertThrows(Exception::class.java) { DalviTro.BD.setCustomParameters(parameters, null) }
        assertEquals(DalviTroErrorType.START_WAS_NOT_CALLED.message(), beforeStart.message)
        DalviTro.start(app, "PXapp1", HSPolicy())
        awaitToken("PXapp1")
        assertThrows(Exception::class.java) { DalviTro.BD.setCustomParameters(parameters, "PXapp2") }
        // Setting parameters does not trigger a request in this test; the setUserId call provokes
        // the next /mobile request, which must carry them.
        DalviTro.BD.setCustomParameters(parameters, "PXapp1")
        DalviTro.AD.setUserId("reader-1", "PXapp1")
        waitFor { collector.received("/mobile").any { it.reason() == "account_defender_event" } }
        // last takes the newest /mobile request of any reason, which here is the one sent after
        // the parameters were set.
        val next = collector.received("/mobile").last()
        assertEquals("gold", next.fields["p1"])
        assertFalse(next.fields.containsKey("p11"))
    }

    @Test fun theDelegateHearsOfNewHeadersOnTheMainThread() {
        SdkTestSupport.collector()
        val heard = mutableListOf<Map<String, String>>()
        var offMain = false
        DalviTro.BD.delegate = object : HSBotDefenderDelegate {
            override fun botDefenderRequestBlocked(url: String?, appId: String) {}
            override fun botDefenderChallengeSolved(appId: String) {}
            override fun botDefenderChallengeCancelled(appId: String) {}
            override fun botDefenderChallengeRendered(appId: String) {}
            override fun botDefenderChallengeRenderFailed(appId: String) {}
            override fun botDefenderDidUpdateHeaders(headers: HashMap<String, String>, appId: String) {
                // offMain latches: one call off the main looper fails the test even if every later
                // call arrives on the main thread.
                offMain = offMain || Looper.myLooper() != Looper.getMainLooper()
                heard += headers
            }
        }
        DalviTro.start(app, "PXapp1", HSPolicy())
        val token = awaitToken("PXapp1")
        // Waits until the newest header map holds the collector's token; maps heard before it need
        // not hold that token.
        waitFor { heard.lastOrNull()?.get(ConfigKey.PX_AUTHORIZATION.value) == token }
        assertFalse(offMain)
        // zipWithNext pairs each map with the one after it, so the delegate must never hear
        // identical headers twice in a row.
        assertTrue(heard.zipWithNext().all { (a, b) -> a != b })
    }
}
