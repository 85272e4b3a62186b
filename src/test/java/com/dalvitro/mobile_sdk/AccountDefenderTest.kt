/*
 * Drives the account defender API against the local collector and checks what reaches "/mobile"
 * and the per-app shared preferences. The calls covered are setting and clearing a user id,
 * registering outgoing URLs, and adding data. events narrows the collector's record to account
 * defender events of one app id and returns each event's "d" object, where the user id and URLs
 * sit under their field codes. Sessions are looked up through SdkController to watch their retry
 * timer and pending queues. restart after each test clears the process-wide state, so one test's
 * sessions never reach the next.
 */
package com.dalvitro.mobile_sdk

import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalvitro.collector.CollectorServer
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorSession
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.dalvitro.mobile_sdk.session.SdkController
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AccountDefenderTest {
    @After fun end() = SdkTestSupport.restart()

    /**
     * The result is in arrival order, so index 1 is the second event sent for that app id.
     */
    private fun events(collector: CollectorServer, appId: String) = collector.received("/mobile")
        .filter { it.reason() == "account_defender_event" && it.fields["appId"] == appId }
        .map { it.activity.getJSONObject("d") }

    @Test fun setUserIdSendsAnAccountDefenderEventAndNullClearsTheStoredId() {
        val collector = SdkTestSupport.collector()
        DalviTro.start(app, "PXapp1", HSPolicy())
        // A null app id targets the only started session. The id is stored under "user_id" in
        // preferences named "com.dalvitro.mobile_sdk." followed by the app id.
        DalviTro.AD.setUserId("user-1", null)
        waitFor { events(collector, "PXapp1").isNotEmpty() }
        val event = events(collector, "PXapp1").single()
        // The activity around an account defender event carries the type "PX1204".
        assertEquals("PX1204", collector.received("/mobile").first { it.reason() == "account_defender_event" }.activity.getString("t"))
        assertEquals("user-1", event.getString("PX1163"))
        val prefs = app.getSharedPreferences("com.dalvitro.mobile_sdk.PXapp1", 0)
        waitFor { prefs.getString("user_id", null) == "user-1" }

        // Clearing the user id removes the stored value but sends no event: half a second later
        // there is still exactly one.
        DalviTro.AD.setUserId(null, null)
        waitFor { prefs.getString("user_id", null) == null }
        Thread.sleep(500)
        assertEquals(1, events(collector, "PXapp1").size)
    }

    @Test fun urlsGoToTheMatchingSessionAndWaitInOrderForAUserId() {
        val collector = SdkTestSupport.collector()
        // NONE switches off automatic interception, so only the explicitly registered URLs produce
        // events.
        val policy = HSPolicy().apply { automaticInterceptorPolicy.interceptorType = HSAutomaticInterceptorType.NONE }
        DalviTro.start(app, arrayListOf("PXapp1", "PXapp2"), policy)
        val session = SdkController.findSession("PXapp2")!!
        DalviTro.AD.setUserId("u1", "PXapp2")
        waitFor { events(collector, "PXapp2").size == 1 }
        // The URL goes out in a second event for PXapp2. That event carries the current user id
        // "u1" and a JSON array of URLs under "PX1208", and PXapp1 receives nothing.
        DalviTro.AD.registerOutgoingUrlRequest("https://api.example/a?x=1", "PXapp2")
        waitFor(10_000) { events(collector, "PXapp2").size == 2 }
        val sent = events(collector, "PXapp2")[1]
        assertEquals("u1", sent.getString("PX1163"))
        assertEquals("https://api.example/a?x=1", JSONArray(sent.getString("PX1208")).getString(0))
        assertTrue(events(collector, "PXapp1").isEmpty())

        // Without a user id when the 5 s timer fires, the URL stays queued for the next user id.
        DalviTro.AD.registerOutgoingUrlRequest("https://api.example/b", "PXapp2")
        // A URL registered without an immediate send starts the session's retry timer, set here
        // before the user id is cleared.
        waitFor { session.retryTimer != null }
        DalviTro.AD.setUserId(null, "PXapp2")
        val prefs = app.getSharedPreferences("com.dalvitro.mobile_sdk.PXapp2", 0)
        waitFor { prefs.getString("user_id", null) == null }
        // The timer fires with no user id, clears itself, and leaves the URL in pendingEvents
        // instead of sending it.
        waitFor(10_000) { session.retryTimer == null }
        Thread.sleep(500)
        assertEquals(listOf("https://api.example/b"), session.pendingEvents)
        DalviTro.AD.setUserId("u2", "PXapp2")
        waitFor { prefs.getString("user_id", null) == "u2" }
        DalviTro.AD.registerOutgoingUrlRequest("https://api.example/c", "PXapp2")
        // Once "u2" is set, the next URL flushes the queued one with it in a single event, oldest
        // first.
        waitFor(10_000) { events(collector, "PXapp2").any { JSONArray(it.getString("PX1208")).length() == 2 } }
        val flushed = events(collector, "PXapp2").last()
        assertEquals("u2", flushed.getString("PX1163"))
        // JSONArray.toString escapes "/" as "\/", and the replace undoes that so the plain URLs
        // can be compared.
        assertEquals("[\"https://api.example/b\",\"https://api.example/c\"]", JSONArray(flushed.getString("PX1208")).toString().replace("\\/", "/"))
    }

    @Test fun eventsQueuedBeforeTheFirstReplyAllGoOutAndAFailedUrlEventIsSentAgain() {
        val collector = SdkTestSupport.collector()
        // In the background the session waits for the app's start; the user id and the additional data queue up.
        val processes = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        val background = ActivityManager.RunningAppProcessInfo(app.packageName, 1, null)
            .apply { importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED }
        processes.setProcesses(listOf(background))
        DalviTro.start(app, "PXapp1", HSPolicy().apply { automaticInterceptorPolicy.interceptorType = HSAutomaticInterceptorType.NONE })
        val session = SdkController.findSession("PXapp1")!!
        DalviTro.AD.setUserId("u1", null)
        // Each call adds one entry to the session's pendingEventsList while it waits.
        waitFor { session.sessionState.pendingEventsList.size == 1 }
        DalviTro.AD.setAdditionalData(hashMapOf("plan" to "gold"), null)
        waitFor { session.sessionState.pendingEventsList.size == 2 }
        // onStart is called as ProcessLifecycleOwner would call it. Both queued events go out with
        // the session's first reply, and no "scheduled_report" is seen before them.
        SdkController.onStart(ProcessLifecycleOwner.get())
        // Both go out with the session's first reply, before its next report.
        waitFor { events(collector, "PXapp1").size == 2 }
        assertFalse("scheduled_report" in collector.received("/mobile").map { it.reason() })
        // The additional data map is sent as a JSON string under "PX21219".
        assertEquals("gold", JSONObject(events(collector, "PXapp1")[1].getString("PX21219")).getString("plan"))

        // The collector fails the URL's event; the retry sends it again.
        collector.failNext = true
        DalviTro.AD.registerOutgoingUrlRequest("https://api.example/a", null)
        waitFor(20_000) { events(collector, "PXapp1").size == 3 }
        assertFalse(collector.failNext)
        assertEquals("https://api.example/a", JSONArray(events(collector, "PXapp1")[2].getString("PX1208")).getString(0))
    }

    @Test fun additionalDataGoesOutWithTheNextAccountDefenderEvent() {
        val collector = SdkTestSupport.collector()
        DalviTro.start(app, "PXapp1", HSPolicy())
        // A vid for PXapp1 shows the session has had its reply before additional data is set.
        waitFor { DalviTro.vid("PXapp1") != null }
        DalviTro.AD.setAdditionalData(hashMapOf("plan" to "gold"), null)
        // At this point the test expects the doctor session to be running.
        assertTrue(DoctorSession.isRunning)
        // The data set earlier is not sent by itself; it rides with this user id event.
        DalviTro.AD.setUserId("user-2", null)
        waitFor { events(collector, "PXapp1").isNotEmpty() }
        val event = events(collector, "PXapp1").first()
        assertEquals("user-2", event.getString("PX1163"))
        assertEquals("gold", JSONObject(event.getString("PX21219")).getString("plan"))
    }
}
