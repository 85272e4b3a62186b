/*
 * Walks the doctor app, a diagnostic flow enabled by doctorAppPolicy, through its screens under
 * Robolectric. The controller asks for HSDoctorActivity with an intent. doctor() consumes that
 * intent and builds the activity itself. click and go advance the UI or the controller's state
 * machine and then idle the main looper. shake sends an accelerometer reading that brings a hidden
 * doctor back. Tests check controller.session.state, the mode, model flags, and screen contents.
 * Each ends by clearing the controller singleton and restarting the SDK.
 */
package com.dalvitro.mobile_sdk

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.Process
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.loadPage
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppAssets
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorAppAction
import com.dalvitro.mobile_sdk.doctor_app.state.AppState
import com.dalvitro.mobile_sdk.doctor_app.state.DoctorSdkReadyState
import com.dalvitro.mobile_sdk.doctor_app.state.DoctorVisibilityState
import com.dalvitro.mobile_sdk.doctor_app.state.ExitState
import com.dalvitro.mobile_sdk.doctor_app.state.KillAppState
import com.dalvitro.mobile_sdk.doctor_app.state.PlaceholderState
import com.dalvitro.mobile_sdk.doctor_app.state.SdkReadyState
import com.dalvitro.mobile_sdk.doctor_app.state.WaitingState
import com.dalvitro.mobile_sdk.doctor_app.ui.HSDoctorActivity
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.dalvitro.mobile_sdk.web_view_interception.HSJavaScriptInterface
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DoctorAppTest {
    @After fun end() {
        // Clearing the singleton makes the next test's getInstance build a new controller.
        DoctorAppController.instance = null
        SdkTestSupport.restart()
    }

    private val doctorPolicy = HSPolicy().apply {
        doctorAppPolicy.enabled = true
        // Registering "mysite.test" as a web root domain for PXapp1 lets the web view test's page
        // be handled by the SDK.
        hybridAppPolicy.setWebRootDomains(setOf("mysite.test"), "PXapp1")
    }

    /** Start with the doctor enabled; returns the controller once the SDK is ready. */
    private fun started(): DoctorAppController {
        SdkTestSupport.collector()
        DalviTro.start(app, "PXapp1", doctorPolicy)
        val controller = DoctorAppController.getInstance()
        // model.configured becoming true marks the SDK as ready for the doctor.
        waitFor { controller.model.configured }
        return controller
    }

    /** The doctor screen the controller asked for, as Android would create it. */
    private fun doctor(): HSDoctorActivity {
        // This waits for the controller's start request. Taking it with nextStartedActivity means
        // the next doctor() call waits for a new request, and setup then drives the activity
        // through its lifecycle.
        waitFor { shadowOf(app).peekNextStartedActivity()?.component?.className == HSDoctorActivity::class.java.name }
        shadowOf(app).nextStartedActivity
        return Robolectric.buildActivity(HSDoctorActivity::class.java).setup().get().also { idle() }
    }

    /**
     * idleFor also runs tasks posted up to one second ahead, not only those already due.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    private fun click(activity: HSDoctorActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun go(controller: DoctorAppController, state: AppState) {
        // A single DoctorAppAction moves the session to the given state the way a real action
        // would.
        controller.processActions(arrayListOf(DoctorAppAction(state)))
        idle()
    }

    private fun shake() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A single reading of 30 on the x axis is what these tests use as a shake. restart resets
        // lastShakeTime so this is not dropped.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)).setValues(floatArrayOf(30f, 0f, 0f)).build())
    }

    private fun text(activity: HSDoctorActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test fun startShowsTheWelcomeWithTheServersArtThenTheProductSelection() {
        val controller = started()
        val doctor = doctor()
        // The welcome art comes from the collector's stub assets.
        assertTrue(controller.assets.getBitmap("rectangle_full_regular") != null)
        assertTrue(controller.model.startInitiated)
        // No saved run exists yet, so "Last test results" is hidden.
        assertEquals(View.GONE, doctor.findViewById<View>(R.id.doctor_welcome_last_test_results_button).visibility)
        click(doctor, R.id.doctor_welcome_continue_button)
        // Choosing account defender sets the mode and moves on to the kill-app instructions.
        click(doctor, R.id.doctor_product_selection_account_defender_button)
        assertEquals(DefenderMode.ACCOUNT_DEFENDER, controller.mode)
        assertTrue(controller.session.state is KillAppState)
    }

    @Test fun assetZipWithFilesInFoldersItHasNoEntriesForIsExtractedWhole() {
        // The archive has a file nested in folders but no entries for those folders, so extraction
        // must create the parent directories itself.
        val zip = File(app.cacheDir, "px/doctor_app_2.1.zip").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("art/light/tips_light.png"))
            it.write(File("stubs/server/doctor-assets/tips_light.png").readBytes())
        }
        val assets = DoctorAppAssets(app)
        assertTrue(assets.extractZip())
        // Bitmaps are looked up by their path inside the archive, without the extension.
        assertTrue(assets.getBitmap("art/light/tips_light") != null)

        // A file that can't be written (a folder stands at its path) fails the extraction.
        ZipOutputStream(zip.outputStream()).use {
            // The first extraction left a folder at "art/light", so this file entry cannot be
            // written there.
            it.putNextEntry(ZipEntry("art/light"))
            it.write(1)
        }
        assertFalse(DoctorAppAssets(app).extractZip())
    }

    @Test fun instructionsWaitForTheSdksSessionBeforeTheTestSelection() {
        SdkTestSupport.collector()
        // The collector refuses this app id: no session, the SDK is not ready.
        DalviTro.start(app, "PXunknown", doctorPolicy)
        val controller = DoctorAppController.getInstance()
        val doctor = doctor()
        go(controller, KillAppState())
        // Skipping the instructions while the SDK is not ready leads to the waiting screen.
        click(doctor, R.id.instructions_header_skip_button)
        assertTrue(controller.session.state is WaitingState)
        assertTrue(doctor.findViewById<View>(R.id.doctor_waiting_to_start_image_view_5) != null)
        // onSessionUpdated is what moves the waiting doctor on to the test selection once the SDK
        // is ready.
        controller.onSessionUpdated() // as a session reply does (the other tests wait for it from the collector)
        waitFor { controller.session.state is SdkReadyState }
        idle()
        assertTrue(doctor.findViewById<View>(R.id.doctor_test_selection_native_button) != null)
    }

    @Test fun nativeTestHidesTheDoctorUntilAShakeThenShowsItsResult() {
        val controller = started()
        var doctor = doctor()
        go(controller, SdkReadyState())
        click(doctor, R.id.doctor_test_selection_native_button)
        // Choosing the native test hides the doctor by finishing its activity.
        assertTrue(controller.session.state is DoctorSdkReadyState && doctor.isFinishing)
        // A header request while testing is recorded in the native model.
        DalviTro.BD.headersForURLRequest("PXapp1")
        assertTrue(controller.model.nativeModel!!.headers)
        shake()
        doctor = doctor()
        click(doctor, R.id.doctor_tips_done_testing_button)
        assertTrue(controller.session.state is PlaceholderState)
        // With only the header step done, the native result is reported as failed.
        assertEquals("Your native framework tests failed and were not completed.", text(doctor, R.id.doctor_check_completed_title_text_view))
        click(doctor, R.id.doctor_check_completed_continue_testing_button)
        // Continuing from the result screen returns to the test selection state.
        assertTrue(controller.session.state is SdkReadyState)
    }

    @Test fun webViewTestInSessionStorageModePassesWhenThePageSyncsBeforeItsChallengeStarts() {
        val controller = started()
        var doctor = doctor()
        go(controller, SdkReadyState())
        click(doctor, R.id.doctor_test_selection_web_view_button)
        val webView = WebView(app)
        DalviTro.setupWebView(webView, null)
        // The page load with success callbacks makes the SDK evaluate script that writes session
        // storage. The callback then answers it with a JSON-encoded string, as a browser would.
        loadPage(webView, "https://www.mysite.test/account")
        // A browser's order: the session storage answer, then the captcha's START and END.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("sessionStorage.setItem"))
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("\"ok\"")
        // setupWebView registers the "pxCaptcha" interface. The START and END events follow the
        // storage answer, the order a browser produces, and the test expects that order to pass.
        val bridge = shadowOf(webView).getJavascriptInterface("pxCaptcha") as HSJavaScriptInterface
        bridge.handleEvent("""{"state":"START","url":"PXapp1","data":""}""")
        bridge.handleEvent("""{"state":"END","url":"PXapp1","data":"HIGH%7C3%7Cwebtoken"}""")
        shake()
        doctor = doctor()
        click(doctor, R.id.doctor_tips_done_testing_button)
        assertEquals("You have successfully completed tests for your web view framework.", text(doctor, R.id.doctor_check_completed_title_text_view))
    }

    @Test fun openTestResultsSavesTheSummaryAndShowsItsSections() {
        val controller = started()
        val doctor = doctor()
        go(controller, DoctorSdkReadyState())
        DalviTro.BD.headersForURLRequest("PXapp1")
        go(controller, PlaceholderState())
        // From the results screen, "done testing" goes to ExitState and shows the summary.
        click(doctor, R.id.doctor_check_completed_done_testing_button)
        assertTrue(controller.session.state is ExitState)
        val list = doctor.findViewById<ListView>(R.id.doctor_summary_list_view)
        // The header, 3 sections, 2 configuration steps, 6 native and 3 web view steps of bot defender.
        assertEquals(15, list.adapter.count)
        // Row 0, the header, is skipped. Each other row is either a step with a description or a
        // section with a title.
        val described = (1 until 15).map { list.adapter.getView(it, null, list) }
            .map { (it.findViewById<TextView>(R.id.summary_item_description_text_view) ?: it.findViewById(R.id.summary_section_title_text_view)).text.toString() }
        // The two configuration steps pass. The first native step passes because of the header
        // request, and the second fails.
        assertEquals(listOf("Configuration", "Passed", "Passed", "Native", "Passed", "Failed"), described.take(6))
        assertTrue(described[6].startsWith("Skipped"))

        // The next launch finds the saved run behind "Last test results".
        val next = DoctorAppController(app, "PXapp1", HSPolicy()).also { DoctorAppController.instance = it }
        val again = doctor()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.doctor_welcome_last_test_results_button).visibility)
        assertTrue(next.model.nativeModel!!.headers)
    }

    @Test fun closedDoctorComesBackOnAShakeAndKillAppSavesThenKills() {
        val controller = started()
        var doctor = doctor()
        click(doctor, R.id.doctor_close_button)
        // Closing hides the doctor in DoctorVisibilityState until a shake shows it again.
        assertTrue(controller.session.state is DoctorVisibilityState && doctor.isFinishing)
        shake()
        doctor = doctor()
        click(doctor, R.id.doctor_exit_button_2)
        assertTrue(controller.session.state is ExitState)

        go(controller, KillAppState())
        // The start button on the kill-app screen saves the run and kills the process. The saved
        // summary then carries the model's uuid.
        click(doctor, R.id.instructions_footer_let_start_button)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertEquals(controller.model.uuid, runBlocking { controller.fetchPreviousSummary() }?.uuid)
    }
}
