/*
 * Drives the doctor app's screens and the flags of its test run. The controller holds a
 * DoctorAppModel whose flags the SDK's callbacks set one by one, and a DoctorSession whose state
 * moveTo changes. DoctorStateStore publishes the current state and its entry event through a
 * volatile record, for readers on other threads. A state that needs SDK_READY is parked behind a
 * WaitingState until onSessionUpdated marks the SDK ready. On creation the controller starts in
 * StartupState and runs InitJob on its own background scope once the assets are ready.
 */
package com.dalvitro.mobile_sdk.doctor_app

import android.app.Application
import android.content.Intent
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorAppAction
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorAppModel
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorSession
import com.dalvitro.mobile_sdk.doctor_app.model.SummaryParser
import com.dalvitro.mobile_sdk.doctor_app.state.AppState
import com.dalvitro.mobile_sdk.doctor_app.state.LifecycleEvent
import com.dalvitro.mobile_sdk.doctor_app.state.StartupState
import com.dalvitro.mobile_sdk.doctor_app.state.StateEvent
import com.dalvitro.mobile_sdk.doctor_app.state.WaitingState
import com.dalvitro.mobile_sdk.doctor_app.ui.HSDoctorActivity
import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/** The doctor state now shown, and the lifecycle event its entry fired. */
class DoctorStateRecord(val state: AppState?, private val event: LifecycleEvent?) {
    fun lastEvent(): LifecycleEvent? = event
}

class DoctorStateStore {
    /**
     * The field is volatile and each set builds a new record, so a reader always gets a state and
     * an event from the same call.
     */
    @Volatile
    private var record = DoctorStateRecord(null, null)

    fun current(): DoctorStateRecord = record

    fun set(state: AppState, event: LifecycleEvent?) {
        record = DoctorStateRecord(state, event)
    }
}

/**
 * Runs the doctor app, the integration checker: it holds the test run's model, moves between the
 * doctor states and records the checks the SDK passes while the app is exercised.
 */
class DoctorAppController(val application: Application, val appId: String, @JvmField val policy: HSPolicy) {
    @JvmField var mode: DefenderMode = DefenderMode.BOT_DEFENDER
    /**
     * A new run gets a random UUID, no date and every check false.
     */
    var model: DoctorAppModel = DoctorAppModel(UUID.randomUUID().toString(), null, false, false, null, null, null)
    val session: DoctorSession = DoctorSession(appId)
    internal val assets: DoctorAppAssets = DoctorAppAssets(application)
    @JvmField val stateStore = DoctorStateStore()
    @JvmField var suspended: Boolean = false
    /**
     * This is set once a session request succeeds and is never reset here.
     */
    private var sdkReady = false
    /** A state that waits for SDK_READY, shown once the SDK is ready. */
    private var pending: AppState? = null
    /**
     * SupervisorJob keeps one failed job from cancelling later jobs on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    init {
        // The startup state is set before the jobs launch, so isSummaryState reads a real state
        // from the start.
        session.state = StartupState()
        // The art is fetched first; the doctor shows with or without it.
        scope.launch { assets.runWhenReady { scope.launch { InitJob(this@DoctorAppController).run() } } }
    }

    /** True while a test run waits on the SDK, the states that need SDK_READY. */
    fun isSummaryState(): Boolean = session.state.requiredEvents.contains(StateEvent.SDK_READY)

    /** True while a web view check waits for its page's challenge to end, which requests the bot metrics. */
    fun isAwaitingReport(): Boolean = isSummaryState() && model.monitorModel?.challengeDismissed != true

    /**
     * This and the other flag setters below do nothing when their model is null.
     */
    fun requestBotMetrics() {
        model.monitorModel?.challengeDismissed = true
    }

    fun markAccountDefenderReady() {
        // Both this and onCookiesUpdated set the same sync flag, so either event passes the check.
        model.monitorModel?.sync = true
    }

    fun onCookiesUpdated() {
        model.monitorModel?.sync = true
    }

    /** A session request succeeded: the SDK is ready. */
    fun onSessionUpdated() {
        sdkReady = true
        model.configured = true
        // The slot is cleared before moveTo, and sdkReady is already true, so the parked state is
        // shown once and not parked again.
        pending?.let { pending = null; moveTo(it) }
    }

    fun onUserEventsSent() {
        model.nativeModel?.outgoingUrls = true
    }

    /** The app's challenge callback ran. */
    fun requestSummary() {
        model.nativeModel?.callbackCalled = true
    }

    /** Start ran on launch for this app id. */
    fun markStartInitiated(startedAppId: String) {
        // A start for another app id leaves the flag unchanged.
        if (startedAppId == appId) model.startInitiated = true
    }

    fun processActions(actions: ArrayList<DoctorAppAction>) {
        for (action in actions) {
            // The constructors let an action carry a state or a type, never both; the actions are
            // handled in list order.
            action.state?.let { moveTo(it) }
            if (action.type == ActionType.SAVE_CURRENT_SUMMARY) {
                // The save runs in the background and is not awaited, so a state change later in
                // the list can happen before it finishes.
                scope.launch { SavePreviousSummaryJob(this@DoctorAppController).run() }
            }
        }
    }

    private fun moveTo(state: AppState) {
        // For example, moving to a summary state before any session update stores that state in
        // pending and shows WaitingState instead; WaitingState must not need SDK_READY, or this
        // call would recurse.
        if (!sdkReady && state.requiredEvents.contains(StateEvent.SDK_READY)) {
            pending = state
            return moveTo(WaitingState())
        }
        // Leaving a state shows a hidden doctor again; a shown one stays.
        session.state.exitAction?.takeIf { it != LifecycleEvent.SHOW_OR_HIDE_DOCTOR || session.paused }?.let { dispatch(it) }
        // The old state's exit action has run by now. The store is updated before the entry
        // action, so readers see the new state when its entry event fires.
        session.state = state
        stateStore.set(state, state.enterAction)
        state.enterAction?.let { dispatch(it) }
        // show runs on the UI thread; when no doctor activity exists, only the stored state
        // changes.
        HSDoctorActivity.instance?.runOnUiThread { HSDoctorActivity.instance?.show(state) }
    }

    fun dispatch(event: LifecycleEvent) {
        when (event) {
            LifecycleEvent.SHOW_OR_HIDE_DOCTOR -> {
                // Each dispatch toggles the flag, so two in a row bring back the starting
                // visibility.
                session.paused = !session.paused
                if (session.paused) HSDoctorActivity.instance?.finish() else showDoctor()
            }
            // The test run is over; its summary shows.
            LifecycleEvent.EXIT_STATE -> session.ended = true
            // The state asks the user to kill and relaunch the app; KillAppFragment does it.
            LifecycleEvent.KILL_APP -> {}
        }
    }

    /** Loads the previous summary, then shows the doctor. */
    suspend fun checkPendingActions() {
        // loaded is true only when a previous summary was read.
        session.loaded = LoadDoctorJob(this).run() != null
        showDoctor()
    }

    private fun showDoctor() {
        // NEW_TASK is required to start an activity from an application context.
        application.startActivity(Intent(application, HSDoctorActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    suspend fun fetchPreviousSummary(): DoctorAppModel? {
        // Summaries are stored under the session id; when none is stored the result is null.
        val json = LocalDataStore.getString(LocalDataKey.PREVIOUS_DOCTOR_SUMMARY, session.id) ?: return null
        // A malformed stored string makes the JSONObject constructor throw a JSONException to the
        // caller.
        return SummaryParser.parse(JSONObject(json))
    }

    companion object {
        @JvmField
        var instance: DoctorAppController? = null

        @JvmStatic
        fun getInstance(): DoctorAppController = instance ?: throw IllegalStateException("the doctor app is not running")
    }
}
