/*
 * Covers the two routes to the "/clientError" endpoint. One is a crash caught by the SDK's default
 * uncaught exception handler: it is saved under "exception" in the app's preferences and sent only
 * on a later start. The other is log entries handed to LogSubmitter, which go out at once. The
 * crash test spans three starts with restarts in between. This shows that the saved report is sent
 * once, deleted, and not sent again.
 */
package com.dalvitro.mobile_sdk

import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.exception_handler.CrashReporter
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CrashAndLogReportTest {
    @After fun end() = SdkTestSupport.restart()

    @Test fun crashIsRecordedHandedOnAndSentOnceOnTheNextStart() {
        val collector = SdkTestSupport.collector()
        var handedOn: Throwable? = null
        // The test's handler is installed before start. The assertSame below shows that the SDK's
        // handler passes the same throwable on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        DalviTro.start(app, "PXapp1", HSPolicy())
        // This waits until CrashReporter has finished its start-up work before the crash is
        // raised.
        waitFor { !CrashReporter.isRunning.get() }
        // A crash inside the SDK: start without an app id throws from SDK code.
        val crash = runCatching { DalviTro.start(app, "", HSPolicy()) }.exceptionOrNull()!!
        // The installed handler is called directly, as the runtime would call it for an uncaught
        // exception.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, handedOn)
        val prefs = app.getSharedPreferences("com.dalvitro.mobile_sdk.PXapp1", 0)
        // The saved JSON keeps the exception's message and its stack frames in order.
        val saved = JSONObject(prefs.getString("exception", null)!!)
        assertEquals(crash.message, saved.getString("exception_reason"))
        assertEquals(crash.stackTrace[0].toString(), saved.getJSONArray("exception_call_stack_symbols").getString(0))
        // Nothing is sent during the run that crashed.
        assertTrue(collector.received("/clientError").isEmpty())

        SdkTestSupport.restart()
        DalviTro.start(app, "PXapp1", HSPolicy())
        waitFor { collector.received("/clientError").isNotEmpty() }
        // The report is the request's "r" field. Its "sdk_crash" is the string "true", and
        // "message" holds the saved JSON as a string.
        val report = JSONObject(collector.received("/clientError").single().fields["r"]!!)
        assertEquals("true", report.getString("sdk_crash"))
        assertEquals("PXapp1", report.getString("appId"))
        assertEquals(crash.message, JSONObject(report.getString("message")).getString("exception_reason"))
        // After a successful send, the saved crash is removed from preferences.
        waitFor { !prefs.contains("exception") }

        SdkTestSupport.restart()
        DalviTro.start(app, "PXapp1", HSPolicy())
        waitFor { !CrashReporter.isRunning.get() }
        Thread.sleep(500)
        // The third start finds nothing saved and sends nothing new, so the count stays at one.
        assertEquals(1, collector.received("/clientError").size)
    }

    @Test fun logEntriesGoToTheClientErrorEndpointOfTheFirstAppId() {
        val collector = SdkTestSupport.collector()
        val policy = HSPolicy().apply { automaticInterceptorPolicy.interceptorType = HSAutomaticInterceptorType.NONE }
        // The app ids are listed PXapp2 first. The log report must carry that first id, not the
        // one the collector lists first.
        DalviTro.start(app, arrayListOf("PXapp2", "PXapp1"), policy)
        LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "storage failed", LogField.ERROR.value to "disk full"))
        waitFor { collector.received("/clientError").isNotEmpty() }
        val report = JSONObject(collector.received("/clientError").single().fields["r"]!!)
        assertEquals("PXapp2", report.getString("appId"))
        // Log entries are marked as not a crash, and each LogField key comes back unchanged inside
        // "message".
        assertEquals("false", report.getString("sdk_crash"))
        val entries = JSONObject(report.getString("message"))
        assertEquals("storage failed", entries.getString(LogField.USER_INFO.value))
        assertEquals("disk full", entries.getString(LogField.ERROR.value))
    }
}
