/*
 * Holds one doctor test run's results and turns them into JSON and back. NativeModel and its
 * parser map eleven flags to keys of the same names. DoctorAppModel writes the run's date, id,
 * start and vid flags, with the native and web view summaries nested as JSON strings. A saved
 * WebViewSummary seeds a fresh MonitorModel, with mobileDataSet becoming sync. The constructor
 * copies startOnLaunchOK and vidOK into startInitiated and configured, and toJson writes those
 * copies back under the original keys.
 */
package com.dalvitro.mobile_sdk.doctor_app.model

import com.dalvitro.mobile_sdk.doctor_app.ActionType
import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import com.dalvitro.mobile_sdk.doctor_app.state.AppState
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/** The flags of the native checks; each step of the checklist reads one. */
class NativeModel {
    @JvmField var headers = false
    @JvmField var responseHandler = false
    @JvmField var mobile = false
    @JvmField var challengeShown = false
    @JvmField var challengeDismissed = false
    @JvmField var callbackCalled = false
    @JvmField var userIdWasSet = false
    @JvmField var deviceFp = false
    @JvmField var outgoingUrls = false
    @JvmField var additionalDataChecked = false
    @JvmField var additionalDataValid = false

    /**
     * Each key matches a name NativeSummaryParser reads, so a saved model parses back to the same
     * flags.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("headers", headers).put("responseHandler", responseHandler).put("mobile", mobile)
        .put("challengeShown", challengeShown).put("challengeDismissed", challengeDismissed)
        .put("callbackCalled", callbackCalled).put("userIdWasSet", userIdWasSet).put("deviceFp", deviceFp)
        .put("outgoingUrls", outgoingUrls).put("additionalDataChecked", additionalDataChecked)
        .put("additionalDataValid", additionalDataValid)
}

object NativeSummaryParser {
    /** The native flags saved by NativeModel.toJson; an absent flag reads false. */
    @JvmStatic
    fun parse(json: JSONObject): NativeModel = NativeModel().apply {
        headers = json.optBoolean("headers")
        responseHandler = json.optBoolean("responseHandler")
        mobile = json.optBoolean("mobile")
        challengeShown = json.optBoolean("challengeShown")
        challengeDismissed = json.optBoolean("challengeDismissed")
        callbackCalled = json.optBoolean("callbackCalled")
        userIdWasSet = json.optBoolean("userIdWasSet")
        deviceFp = json.optBoolean("deviceFp")
        outgoingUrls = json.optBoolean("outgoingUrls")
        additionalDataChecked = json.optBoolean("additionalDataChecked")
        additionalDataValid = json.optBoolean("additionalDataValid")
    }
}

/** The flags of the web view checks, and whether the doctor monitors a web view page. */
class MonitorModel {
    @JvmField var sync = false
    @JvmField var challengeShown = false
    @JvmField var challengeDismissed = false
    /** Monitoring starts when the page's challenge starts rendering: the challenge shows. */
    var active: Boolean
        get() = challengeShown
        set(value) { challengeShown = value }
}

/** The web view flags as a saved summary holds them. */
class WebViewSummary(val challengeShown: Boolean, val challengeDismissed: Boolean, val mobileDataSet: Boolean)

/** A doctor screen to go to, or a command. */
class DoctorAppAction private constructor(val state: AppState?, val type: ActionType?) {
    /**
     * Each public constructor sets exactly one of state and type, so a caller can't build an
     * action with both or with neither.
     */
    constructor(state: AppState) : this(state, null)
    constructor(type: ActionType) : this(null, type)
}

/** One test run of the doctor app and its results. */
class DoctorAppModel(
    val uuid: String,
    val date: Date?,
    @JvmField var startOnLaunchOK: Boolean,
    @JvmField var vidOK: Boolean,
    nativeSummary: NativeModel?,
    webViewSummary: WebViewSummary?,
    val product: DefenderMode?,
) {
    /**
     * Later writes go to these copies, not to startOnLaunchOK and vidOK, and toJson reads the
     * copies.
     */
    @JvmField var startInitiated = startOnLaunchOK
    @JvmField var configured = vidOK
    /**
     * A null summary still gives a fresh all-false NativeModel, so nativeModel starts non-null.
     */
    @JvmField var nativeModel: NativeModel? = nativeSummary ?: NativeModel()
    /**
     * A MonitorModel is always created; without a summary all its flags start false.
     */
    @JvmField var monitorModel: MonitorModel? = MonitorModel().apply {
        webViewSummary?.let {
            sync = it.mobileDataSet
            challengeShown = it.challengeShown
            challengeDismissed = it.challengeDismissed
        }
    }

    /** The keys SummaryParser reads; the two summaries as JSON strings. */
    fun toJson(): JSONObject = JSONObject().apply {
        // A run with no date is stamped with the time of serializing, so two calls can write
        // different dates.
        put("date", dateFormat.format(date ?: Date()))
        put("uuid", uuid)
        put("startOnLaunchOK", startInitiated)
        put("vidOK", configured)
        // The summary is nested as a string, not an object, so a reader has to parse it a second
        // time.
        nativeModel?.let { put("nativeSummary", it.toJson().toString()) }
        monitorModel?.let {
            // mobileDataSet is written from sync, the reverse of the constructor's mapping.
            put("webViewSummary", JSONObject().put("challengeShown", it.challengeShown)
                .put("challengeDismissed", it.challengeDismissed).put("mobileDataSet", it.sync).toString())
        }
        when (product) {
            DefenderMode.BOT_DEFENDER -> put("product", "bot defender")
            DefenderMode.ACCOUNT_DEFENDER -> put("product", "account defender")
            // No product key is written when product is null.
            null -> {}
        }
    }

    companion object {
        @JvmField
        val dateFormat: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
    }
}
