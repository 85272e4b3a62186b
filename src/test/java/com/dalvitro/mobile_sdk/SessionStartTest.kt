/*
 * Tests of how start builds sessions: the first new_session request, storage of the VID and token
 * in shared preferences or the DataStore and their return after a simulated restart, refusal of
 * bad input, one session per app id, a challenge answered inside new_session, and removal of a
 * session the collector rejects. Every test runs against the fake collector from SdkTestSupport
 * and polls with waitFor, because the SDK's results arrive asynchronously.
 */
package com.dalvitro.mobile_sdk

import androidx.datastore.preferences.core.stringPreferencesKey
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.awaitToken
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.local_data.dataStore
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.dalvitro.mobile_sdk.main.policy.HSStorageMethod
import com.dalvitro.mobile_sdk.session.SdkController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SessionStartTest {
    @After fun end() = SdkTestSupport.end()

    @Test fun startSendsNewSessionAndStoresVidAndTokenAcrossRestart() {
        val collector = SdkTestSupport.collector()
        DalviTro.start(app, "PXapp1", HSPolicy())
        // Polls until the authorization header holds a token starting with 3:, the form the fake
        // collector issues in these tests.
        waitFor { DalviTro.BD.headersForURLRequest("PXapp1")[ConfigKey.PX_AUTHORIZATION.value]?.startsWith("3:") == true }
        // first is the earliest /mobile request; it must be new_session and must name the app id.
        val first = collector.received("/mobile").first()
        assertEquals("new_session", first.reason())
        assertEquals("PXapp1", first.fields["appId"])
        val vid = DalviTro.vid("PXapp1")
        assertNotNull(vid)
        val token = DalviTro.BD.headersForURLRequest("PXapp1")[ConfigKey.PX_AUTHORIZATION.value]
        // The preferences file is named after the package plus the app id; mode 0 is
        // Context.MODE_PRIVATE.
        val prefs = app.getSharedPreferences("com.dalvitro.mobile_sdk.PXapp1", 0)
        // Storage is written after the header changes, so the test polls until both the token and
        // the VID are stored.
        waitFor { prefs.getString("token", null) == token && prefs.getString("vid", null) == vid }

        // After SdkTestSupport.restart the collector's log is cleared, so the assertions below see
        // only requests made by the second start.
        SdkTestSupport.restart()
        collector.received.clear()
        DalviTro.start(app, "PXapp1", HSPolicy())
        // Before the collector answers, the stored VID and token are back.
        waitFor { DalviTro.vid("PXapp1") == vid }
        waitFor { collector.received("/mobile").isNotEmpty() }
        // The first request after the restart already carries the old VID, so the VID was read
        // from storage and not issued again.
        assertEquals(vid, collector.received("/mobile").first().fields["vid"])
    }

    @Test fun dataStoreKeepsVidAndTokenAcrossRestart() {
        val collector = SdkTestSupport.collector()
        // DATA_STORE sends the VID and token to the DataStore preferences instead of the shared
        // preferences file.
        val policy = HSPolicy().apply { storageMethod = HSStorageMethod.DATA_STORE }
        DalviTro.start(app, "PXapp1", policy)
        val token = awaitToken("PXapp1")
        val vid = DalviTro.vid("PXapp1")!!
        // Each call reads one snapshot of the DataStore; keys take the form of the app id, a dot,
        // then the field name.
        val stored = { runBlocking { app.dataStore.data.first() } }
        waitFor { stored()[stringPreferencesKey("PXapp1.token")] == token && stored()[stringPreferencesKey("PXapp1.vid")] == vid }
        // In DataStore mode nothing is written to the shared preferences file.
        assertNull(app.getSharedPreferences("com.dalvitro.mobile_sdk.PXapp1", 0).getString("token", null))

        SdkTestSupport.restart()
        collector.received.clear()
        DalviTro.start(app, "PXapp1", policy)
        // After the restart, both the VID and the authorization token come back from the
        // DataStore.
        waitFor { DalviTro.vid("PXapp1") == vid && SdkTestSupport.authorization("PXapp1") == token }
        waitFor { collector.received("/mobile").isNotEmpty() }
        assertEquals(vid, collector.received("/mobile").first().fields["vid"])
    }

    @Test fun startRefusesMissingAppIdsBadDomainsUnroutedInterceptionAndASecondCall() {
        SdkTestSupport.collector()
        // refusal runs start with the given app ids and returns the thrown message; every refusal
        // below must happen before any session exists.
        fun refusal(appIds: List<String>, policy: HSPolicy = HSPolicy()) =
            assertThrows(Exception::class.java) { DalviTro.start(app, ArrayList(appIds), policy) }.message
        // A list holding only empty strings counts as a missing app id.
        assertEquals(DalviTroErrorType.MISSING_APP_ID.message(), refusal(listOf("", "")))
        // A root domain given with a scheme in front is refused as invalid.
        val badDomain = HSPolicy().apply { hybridAppPolicy.setWebRootDomains(setOf("https://shop.example"), "PXapp1") }
        assertEquals(DalviTroErrorType.WEB_ROOT_DOMAIN_IS_NOT_VALID.message(), refusal(listOf("PXapp1"), badDomain))
        // Two app ids with no intercepted domains set for either one are refused with the
        // interceptor-configuration error.
        assertEquals(DalviTroErrorType.AUTOMATIC_INTERCEPTOR_IS_NOT_CONFIGURED_CORRECTLY.message(), refusal(listOf("PXapp1", "PXapp2")))
        // None of the refused calls left a session behind.
        assertTrue(SdkController.sessions.isEmpty())

        DalviTro.start(app, "PXapp1", HSPolicy())
        // Once start has succeeded, a second call is refused even for another app id, and PXapp1's
        // session still receives its token.
        assertEquals(DalviTroErrorType.START_CALLED_MORE_THAN_ONCE.message(), refusal(listOf("PXapp2")))
        awaitToken("PXapp1")
    }

    @Test fun severalAppIdsGetASessionEach() {
        val collector = SdkTestSupport.collector()
        val policy = HSPolicy().apply {
            // Giving each app id its own intercepted domain is what lets two ids pass the check
            // that refused them in the test above.
            automaticInterceptorPolicy.setInterceptedDomains(setOf("one.example"), "PXapp1")
            automaticInterceptorPolicy.setInterceptedDomains(setOf("two.example"), "PXapp2")
        }
        DalviTro.start(app, arrayListOf("PXapp1", "PXapp2"), policy)
        // Each app id gets its own token, its own new_session request and its own VID.
        assertNotEquals(awaitToken("PXapp1"), awaitToken("PXapp2"))
        val newSessions = collector.received("/mobile").filter { it.reason() == "new_session" }
        assertEquals(setOf("PXapp1", "PXapp2"), newSessions.map { it.fields["appId"] }.toSet())
        assertNotEquals(DalviTro.vid("PXapp1"), DalviTro.vid("PXapp2"))
    }

    @Test fun aChallengeInTheReplyIsAnsweredAndThenTheTokenComes() {
        val collector = SdkTestSupport.collector().apply { challengeNext = true }
        DalviTro.start(app, "PXapp1", HSPolicy())
        awaitToken("PXapp1")
        // The first NEW_SESSION gets the challenge; the SDK sends NEW_SESSION again with its answer.
        val (asked, answered) = collector.received("/mobile").filter { it.reason() == "new_session" }
        assertTrue(!asked.activity.getJSONObject("d").has("PX257") && answered.activity.getJSONObject("d").has("PX257"))
    }

    @Test fun anInvalidAppIdReplyRemovesTheSession() {
        val collector = SdkTestSupport.collector()
        DalviTro.start(app, "PXunknown", HSPolicy())
        // The collector rejects the unknown app id, and the session list empties.
        waitFor { SdkController.sessions.isEmpty() }
        // Exactly one /mobile request went out, so the rejected session is not retried.
        assertEquals(1, collector.received("/mobile").size)
        assertNull(DalviTro.vid("PXunknown"))
    }
}
