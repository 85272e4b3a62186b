/*
 * Manages one app id's bot-defense session. It collects device detections, sends session, touch
 * and user events to the collector, and turns the answers into stored identifiers, authorization
 * headers and web-view cookies. dispatchApiEvent is the hub: it runs detection and refreshes
 * headers and cookies. It then either sends a plain event through sendRequestSafely, or gets
 * locked tokens from performRequest, which answers a challenge when none come back, and passes
 * them to setSessionData. sessionState holds the shared state, and its lock guards the queues,
 * headers and payload, while localDataStore keeps values per app id. User events wait in
 * pendingEventsList until performRequest marks the session initialized, and the URLs of failed
 * events go back to pendingEvents for a timer-driven retry.
 */
package com.dalvitro.mobile_sdk.session

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.DalviTroErrorType
import com.dalvitro.mobile_sdk.api_data.ApiCall
import com.dalvitro.mobile_sdk.api_data.ApiClient
import com.dalvitro.mobile_sdk.api_data.ApiContext
import com.dalvitro.mobile_sdk.api_data.ApiRequestType
import com.dalvitro.mobile_sdk.api_data.RequestData
import com.dalvitro.mobile_sdk.api_data.ApiError
import com.dalvitro.mobile_sdk.api_data.CollectorPayloadSender
import com.dalvitro.mobile_sdk.api_data.SessionRequest
import com.dalvitro.mobile_sdk.api_data.SdkStateManager
import com.dalvitro.mobile_sdk.business_logic.RequestSource
import com.dalvitro.mobile_sdk.business_logic.SessionBuilder
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.configurations.HeaderValue
import com.dalvitro.mobile_sdk.detections.DetectionResult
import com.dalvitro.mobile_sdk.detections.DetectionRunner
import com.dalvitro.mobile_sdk.detections.device.DetectionOptions
import com.dalvitro.mobile_sdk.detections.device.DeviceIdentifier
import com.dalvitro.mobile_sdk.detections.device.DeviceInfoCollector
import com.dalvitro.mobile_sdk.detections.session.ActivityDurationTracker
import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.extensions.buildCookie
import com.dalvitro.mobile_sdk.extensions.syncCookies
import com.dalvitro.mobile_sdk.extensions.TextNormalizer
import com.dalvitro.mobile_sdk.extensions.TimeState
import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore
import com.dalvitro.mobile_sdk.main.HSBotDefender
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.models.LabeledItems
import com.dalvitro.mobile_sdk.models.LockedItems
import com.dalvitro.mobile_sdk.models.PrefixedValue
import com.dalvitro.mobile_sdk.models.PriorityComparator
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpCookie
import java.net.URL
import java.util.Date
import java.util.Timer
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLPeerUnverifiedException
import kotlin.concurrent.withLock

class SessionManager(
    application: Application,
    public val sdkController: SdkController?
) {
    internal val context: Context = application
    private val businessLogic: SessionBuilder = SessionBuilder()
    private val deviceDetector: DetectionRunner = DetectionRunner(application)
    /**
     * The shared LocalDataStore object; every read and write here is keyed by sessionState.appId,
     * so each app id keeps its own stored vid, TTL, token and user id.
     */
    internal val localDataStore: LocalDataStore = LocalDataStore

    /**
     * A view of the default dispatcher limited to one task at a time, so work launched on scope or
     * run through withContext(dispatcher) is serialized.
     */
    private val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failing child, such as a pending-event drain, from cancelling the
     * other coroutines in this scope.
     */
    internal val scope: CoroutineScope = CoroutineScope(dispatcher + SupervisorJob())
    internal val initialized = AtomicBoolean(false)

    /**
     * Completed from outside this code; buildHeaders uses detection results only after it
     * completes, and awaitInitialization reports whether it completed normally.
     */
    internal val initDeferred = CompletableDeferred<Unit>()
    internal val sessionState: SessionState = SessionState()
    /**
     * URL strings of user events kept apart from the event queue; flushPendingEvents sends them
     * only once a user id is stored, and failed sends put them back here.
     */
    internal val pendingEvents: ArrayList<String> = arrayListOf()

    /**
     * An empty stored user id is reported as null, so callers only need a null check.
     */
    public suspend fun loadUserId(): String? {
        return localDataStore
            .getString(LocalDataKey.USER_ID, sessionState.appId)
            .takeIf { !it.isNullOrEmpty() }
    }

    public suspend fun checkBackgroundReturn() {
        try {
            // Sends the return event only when more than 60 seconds have passed since the last
            // session update, e.g. last update at 10_000 and now 70_001 sends it, while now 70_000
            // does not; any failure is swallowed.
            if (sessionState.lastEventTime + 60_000L < Date().time) {
                dispatchApiEvent(ApiRequestType.APP_RETURNS_FROM_BACKGROUND)
            }
        } catch (_: Exception) {}
    }

    public suspend fun refreshDeviceState() {
        // A fresh collector with default options builds the payload; it is compared under the lock
        // so cookies are rebuilt and posted only when the payload actually changed.
        val device = DeviceInfoCollector(sessionState, DetectionOptions()).collectDeviceInfo(context)
        val payload = businessLogic.buildSession(sessionState, device)
        sessionState.lock.withLock {
            if (sessionState.clientPayload == payload) return
            sessionState.clientPayload = payload
        }

        val cookies = ArrayList<HttpCookie>()
        try {
            // One cookie per policy web root domain plus each collector domain. If building one
            // fails, the loop stops there, but the cookies built so far are still posted.
            for (domain in sessionState.policy.hybridAppPolicy.webRootDomains(sessionState.appId) + sessionState.collectorWebRootDomains) {
                cookies.add(buildCookie(domain, "_pxmd", payload.toJson(), null))
            }
        } catch (_: Exception) {}

        // Cookie and web-view work is posted to the main looper; nothing is posted to web views
        // when there is no sdkController.
        Handler(Looper.getMainLooper()).post {
            if (sdkController != null) {
                // Ordinal 0 writes the cookies directly and notifies the doctor app; 1 re-syncs
                // the session storage of the registered web views; anything else throws on the main thread.
                when (SdkController.webViewMode.ordinal) {
                    0 -> {
                        syncCookies(cookies)
                        DoctorAppController.instance?.onCookiesUpdated()
                    }
                    1 -> SdkController.interceptionRegistry.refreshAllViews()
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    }

    public suspend fun checkVidExpiry() {
        // A missing TTL counts as expired, so a vid stored without a TTL is cleared here unless
        // ensureVidTtl has already set one.
        val ttl = localDataStore.getLong(LocalDataKey.VID_TTL, sessionState.appId)
        if (ttl == null || ttl < Date().time) {
            // Vid, its TTL and its parent-domain flag are cleared together so no partial vid state
            // remains.
            localDataStore.setString(null, LocalDataKey.VID, sessionState.appId)
            localDataStore.setLong(null, LocalDataKey.VID_TTL, sessionState.appId)
            localDataStore.setBoolean(null, LocalDataKey.VID_PARENT_DOMAIN, sessionState.appId)
        }
    }

    public suspend fun flushPendingEvents() {
        // Nothing is sent without a non-empty user id; the queued URLs stay in pendingEvents until
        // one is saved.
        val userId = localDataStore.getString(LocalDataKey.USER_ID, sessionState.appId)
        if (userId.isNullOrEmpty()) return

        // The list is copied before clearing so a failed send can put the same URLs back in front
        // of any added meanwhile, e.g. [a, b] with c added later becomes [a, b, c] again.
        val snapshot = ArrayList(pendingEvents)
        if (snapshot.isEmpty()) return
        pendingEvents.clear()

        try {
            enqueueEvent(LabeledItems(userId, snapshot))
        } catch (ce: CancellationException) {
            pendingEvents.addAll(0, snapshot)
            throw ce
        } catch (_: Exception) {
            pendingEvents.addAll(0, snapshot)
            scheduleRetry()
        }
    }

    public suspend fun ensureVidTtl() {
        // Only a stored vid gets a TTL.
        val vid = localDataStore.getString(LocalDataKey.VID, sessionState.appId) ?: return
        val ttl = localDataStore.getLong(LocalDataKey.VID_TTL, sessionState.appId)
        if (ttl == null || ttl == 0L) {
            // A missing or zero TTL becomes one year from now: 1000 × 60 × 60 × 24 × 365 =
            // 31,536,000,000 ms.
            val oneYearMs = 1000L * 60 * 60 * 24 * 365
            localDataStore.setLong(Date().time + oneYearMs, LocalDataKey.VID_TTL, sessionState.appId)
        }

    }



    /**
     * Up to three attempts with 5 seconds between them and no wait after the last. The return
     * inside repeat leaves the whole function, because repeat is inline.
     */
    public suspend fun startSessionWithRetry() {
        repeat(3) { attempt ->
            sessionState.newSessionAttempts++
            try {
                dispatchApiEvent(ApiRequestType.NEW_SESSION)
                return
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                // An invalid app id ends the session, as in sendPendingUserEvents; other errors are retried.
                if (e.message == DalviTroErrorType.INVALID_APP_ID.message()) {
                    if (sdkController != null) {
                        // The session is removed only when an sdkController exists, but the
                        // retries stop either way.
                        SdkController.removeSession(this)
                    }
                    return
                }
            }
            if (attempt < 2) delay(5_000L)
        }
        // Reached only after three failures. The attempt counter goes back to 0 only when no
        // locked items exist from an earlier session; otherwise it keeps counting, e.g. 3.
        if (sessionState.lockedItems == null) {
            sessionState.newSessionAttempts = 0
        }
    }


    /**
     * Drains the touch queue one item at a time, recursing after each. Items are removed under the
     * lock so that two drainers never take the same one. A failed item does not stop the rest;
     * cancellation does, and leaves them queued.
     */
    public suspend fun processTouchEvents() {
        // With touch detection disabled the queue is left untouched.
        if (!sessionState.policy.detectionPolicy.allowTouchDetection) return

        val next = sessionState.lock.withLock {
            sessionState.touchQueue.removeFirstOrNull()
        } ?: return
        try {
            dispatchApiEvent(next)
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {}
        // Recursion continues until the queue is empty or the policy changes; each level sends one
        // queued item.
        processTouchEvents()
    }

    public fun scheduleRetry() {
        // Locking on this instance means two concurrent calls cannot both see a null timer and
        // start two timers.
        synchronized(this) {
            // While retryTimer is set, later calls do nothing; only one retry is pending at a
            // time. A failure to create or schedule the timer is swallowed.
            if (retryTimer == null) {
                try {
                    val timer = Timer()
                    retryTimer = timer
                    timer.schedule(
                        TimerCancelTask(this),
                        5_000L
                    )
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * Holds the pending retry timer; a non-null value blocks scheduleRetry from scheduling
     * another.
     */
    public var retryTimer: Timer? = null


    public companion object {
        /**
         * Forwards headers to the registered delegate; when no delegate is set, nothing happens.
         */
        public fun notifyBotDefenderHeaders(headers: HashMap<String, String>, appId: String) {
            HSBotDefender.delegate?.botDefenderDidUpdateHeaders(headers, appId)
        }
    }

    public fun notifyHeadersUpdated() {
        // The app id is read before the headers are built, so the notification names the app the
        // headers were built for.
        val latestForApp = sessionState.appId

        // Built without doctor headers, so the stored and reported headers never include them.
        val merged = buildHeaders(false)

        sessionState.lock.withLock {
            val same = (sessionState.headers == merged)
            // Unchanged headers end here: the delegate hears only about real changes, and the
            // compare and store happen under one lock.
            if (same) return

            sessionState.headers = merged
        }

        Handler(Looper.getMainLooper()).post {
            SessionManager.notifyBotDefenderHeaders(merged, latestForApp)
        }
    }
    /**
     * Builds the header map for this session. Fixed SDK headers come first, then optional device
     * and error headers, then an authorization value. When includeDoctor is true, doctor or
     * override headers are laid on top.
     */
    public fun buildHeaders(
        includeDoctor: Boolean
    ): HashMap<String, String> {
        // The shared SDK state is read once under its lock, so both error checks below see the
        // same value.
        val sdkState = SdkStateManager.stateLock.withLock {
            SdkStateManager.state
        }

        // Before initialization completes, no detection result is used, so the OS version, device
        // fingerprint and model headers are left out.
        val detections = if (initDeferred.isCompleted) deviceDetector.lastResult else null

        // Session id, vid and human session are each read once, so every header built below uses
        // the same values.
        val frozenUuid = SdkController.sessionId
        val frozenVid = sessionState.vid
        val frozenHs = sessionState.humanSession

        val headers = HashMap<String, String?>().apply {
            this[ConfigKey.PX_OS.value()] = HeaderValue.PX_ANDROID_VALUE.value()
            this[ConfigKey.PX_MOBILE_SDK_VERSION.value()] = DalviTro.sdkVersion()
            this[ConfigKey.PX_UUID.value()] = frozenUuid

            detections?.device?.androidVersion?.let {
                this[ConfigKey.PX_OS_VERSION.value()] = it
            }
            if (!frozenVid.isNullOrEmpty()) {
                this[ConfigKey.PX_VID.value()] = frozenVid
            }

            frozenHs?.let {
                this[ConfigKey.PX_HUMAN_SESSION.value()] = it
            }

            detections?.device?.deviceId?.let {
                this[ConfigKey.PX_DEVICE_FP.value()] = it
            }

            detections?.device?.deviceModel?.let {
                this[ConfigKey.PX_DEVICE_MODEL.value()] = it
            }

            // An error header is added only with a session id, because the id is the first input
            // of the encoding; states other than connection and pinning errors add none.
            if (frozenUuid != null) {
                when (sdkState) {
                    ApiError.CONNECTION_ERROR -> {
                        this[ConfigKey.PX_ERROR.value()] =
                            SessionBuilder.xorEncodeBase64(
                                frozenUuid,
                                HeaderValue.PX_CONNECTION_ERROR_CODE.value(),
                            )
                    }

                    ApiError.PINNING_ERROR -> {
                        this[ConfigKey.PX_ERROR.value()] =
                            SessionBuilder.xorEncodeBase64(
                                frozenUuid,
                                HeaderValue.PX_PINNING_ERROR_CODE.value(),
                            )
                    }

                    else -> {}
                }
            }
        }

        val lockedItems = sessionState.lockedItems
        var activeToken: PrefixedValue? = null
        if (lockedItems != null) {
            val tokens = lockedItems.snapshot()
            // The token chosen is the last one after sorting with the comparator built from the
            // locked items; a single token is used without sorting.
            activeToken = if (tokens.isEmpty()) {
                null
            } else {
                if (tokens.size > 1) {
                    tokens.sortWith(PriorityComparator(lockedItems))
                }
                tokens.last()
            }
        }
        val authToken = sessionState.authToken

        // Authorization precedence is locked token, then stored auth token, then the fixed
        // no-token value. mergeHeaders also turns null values in the base map into empty strings.
        val result: HashMap<String, String> = if (activeToken != null) {
            TextNormalizer.normalizeValues(mergeHeaders(headers, ConfigKey.PX_AUTHORIZATION.value(), activeToken.toKey()))
        } else if (!authToken.isNullOrEmpty()) {
            TextNormalizer.normalizeValues(mergeHeaders(headers, ConfigKey.PX_AUTHORIZATION.value(), authToken))
        } else {
            TextNormalizer.normalizeValues(mergeHeaders(headers, ConfigKey.PX_AUTHORIZATION.value(), HeaderValue.PX_AUTHORIZATION_NO_TOKEN.value()))
        }

        if (includeDoctor) {
            // Headers configured for this app id take precedence over the generated doctor headers
            var overrideHeaders: Map<String, String>? = null
            val controller = DoctorAppController.instance
            // Overrides are looked up only while the doctor controller reports the summary state.
            if (controller != null && controller.isSummaryState()) {
                val appId = sessionState.appId
                // Copied under pendingCookiesLock; an empty map counts as no override.
                overrideHeaders = SdkController.pendingCookiesLock.withLock {
                    SdkController.pendingCookies[appId]?.let { HashMap(it) }
                }
                if (overrideHeaders.isNullOrEmpty()) {
                    overrideHeaders = null
                }
            }

            var doctorHeaders: Map<String, String>? = null
            if (overrideHeaders == null) {
                val doctor = DoctorAppController.instance
                // Generated doctor headers need bot-defender mode and the summary state, and are
                // built only when no override exists.
                if (doctor != null && doctor.mode == DefenderMode.BOT_DEFENDER && doctor.isSummaryState()) {
                    val model = doctor.model
                    model.nativeModel?.headers = true

                    // The placeholder is replaced with the doctor model's uuid, and the same
                    // string becomes both the authorization and the user-agent value.
                    val ua = "PhantomJS/%@".replace("%@", model.uuid)

                    val map = HashMap<String, String>()
                    val bypassKey = doctor.policy.doctorAppPolicy.bypassMonitorHeaderKey
                    // The bypass header is added only when the policy names a non-empty key, and
                    // its value is always "1".
                    if (!bypassKey.isNullOrEmpty()) {
                        map[bypassKey] = "1"
                    }
                    map[ConfigKey.PX_AUTHORIZATION.value()] = ua
                    map[ConfigKey.USER_AGENT.value()] = ua
                    doctorHeaders = map
                }
            }
            // An override replaces generated doctor headers; in practice generated ones are built
            // only when no override exists.
            if (overrideHeaders != null) {
                doctorHeaders = overrideHeaders
            }

            if (doctorHeaders != null) {
                // Doctor entries overwrite same-named entries already in the result, including
                // authorization.
                for ((key, value) in doctorHeaders) {
                    result[key] = value
                }
                // With an override in use, the headers flag on the doctor model is still set,
                // under the same mode and summary checks.
                if (overrideHeaders != null) {
                    val doctor = DoctorAppController.instance
                    if (doctor != null && doctor.mode == DefenderMode.BOT_DEFENDER && doctor.isSummaryState()) {
                        doctor.model.nativeModel?.headers = true
                    }
                }
            }
        }
        return result
    }

    /**
     * Combines base with one added entry. Per name it drops null values and joins the distinct
     * rest with ", ". For example, base {a: "1", b: null} plus auth "t" gives {a: "1", b: "",
     * auth: "t"}, and a base auth of "s" would give "s, t".
     */
    private fun mergeHeaders(base: Map<String, String?>, key: String, value: String): LinkedHashMap<String, String> {
        val added = hashMapOf(key to value)
        return LinkedHashMap((base.keys + added.keys).associateWith { name ->
            val baseValue = base[name]
            val addedValue = added[name]
            // Equal values collapse because setOf removes duplicates, so "t" merged with "t" stays
            // "t".
            setOf(baseValue, addedValue).filterNotNull().joinToString()
        })
    }

    /**
     * Waits for initialization. It returns false if the deferred completed with an error, and
     * passes cancellation on.
     */
    public suspend fun awaitInitialization(): Boolean {
        return try {
            initDeferred.await()
            true
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Runs detection, refreshes headers and cookies, then sends the event. On success it sets the
     * SDK state to stable; on a network failure it records a pinning or connection error and
     * rethrows.
     */
    public suspend fun dispatchApiEvent(type: ApiRequestType) {
        try {
            val options = DetectionOptions()

            // Request types 4 to 7 may carry touch and motion data
            if (type.ordinal in 4..7 && sessionState.policy.detectionPolicy.allowTouchDetection) {
                options.collectTouches = true
                options.collectMotion = sessionState.policy.detectionPolicy.allowDeviceMotionDetection
            }

            val detectionResult = deviceDetector.detect(sessionState, options)
            // Headers and cookies are refreshed before sending, so they show the newest detection
            // results.
            notifyHeadersUpdated()
            refreshDeviceState()

            var rawVid = localDataStore.getString(LocalDataKey.VID, sessionState.appId)
            // An empty stored vid is sent as no vid.
            if (rawVid.isNullOrEmpty()) {
                rawVid = null
            }

            // Those types go through sendRequestSafely and do not replace session data. All other
            // types install the returned locked items and notify the doctor controller.
            if (type.ordinal in 4..7) {
                sendRequestSafely(type, rawVid, detectionResult)
            } else {
                val lockedItems = performRequest(type, rawVid, detectionResult)
                setSessionData(lockedItems)
                DoctorAppController.instance?.onSessionUpdated()
            }

            SdkStateManager.setState(ApiError.STABLE)
        } catch (ce: CancellationException) {
            throw ce
        } catch (error: Exception) {

            // SSLPeerUnverifiedException is a subclass of IOException, so it must be tested first;
            // otherwise a pinning failure would be recorded as a connection error. Other
            // exceptions leave the state unchanged.
            if (error is SSLPeerUnverifiedException) {
                SdkStateManager.setState(ApiError.PINNING_ERROR)
            } else if (error is IOException) {
                SdkStateManager.setState(ApiError.CONNECTION_ERROR)
            }

            throw error
        }
    }

    /**
     * Sends one request and persists what comes back: vid, TTLs, human session and first-time
     * config. If no tokens come back, it answers the challenge once. It returns locked items, or
     * throws INTERNAL_ERROR when neither reply brings a session id, vid and tokens.
     */
    public suspend fun performRequest(
        type: ApiRequestType,
        vid: String?,
        results: DetectionResult
    ): LockedItems {
        val uuid = SdkController.sessionId
        val model = results.device.deviceModel

        // Time-based identifier; the timestamp is bumped so consecutive calls never collide
        var currentTimeMillis = System.currentTimeMillis()
        // Only an exact repeat of the last timestamp is bumped, e.g. last 1000 and now 1000 gives
        // 1001. TimeState.lastEventTime is shared with sendPendingUserEvents.
        if (currentTimeMillis == TimeState.lastEventTime) {
            currentTimeMillis += 1L
        }
        TimeState.lastEventTime = currentTimeMillis
        // The timestamp becomes the high 64 bits of the UUID and 1 the low bits.
        val identifier = DeviceIdentifier(UUID(currentTimeMillis, 1L).toString(), model)

        val activities = ActivityDurationTracker.getDurationsJson()
        val requestData = SessionRequest(sessionState, uuid, vid, null, type, activities)
        val apiContext = ApiContext(identifier, results, null, null)
        val apiClient = ApiClient()
        val apiCall = ApiCall(requestData, apiContext, null)
        val response = CollectorPayloadSender(apiClient, apiCall).send()

        // Fields missing from the response fall back to the vid passed in and to the session id of
        // the current locked items.
        var newVid = response.vid ?: vid
        var sessionId = response.sessionId ?: sessionState.lockedItems?.sessionId

        // The invalid-app-id check comes after the reply is parsed but before anything is stored;
        // callers match on this exact message to end the session.
        if (response.invalidAppId) {
            throw Exception(DalviTroErrorType.INVALID_APP_ID.message())
        }

        val vidParentDomain = response.vidParentDomain
        if (vidParentDomain != null) {
            localDataStore.setBoolean(vidParentDomain, LocalDataKey.VID_PARENT_DOMAIN, sessionState.appId)
        }

        val vidTtl = response.vidTtl
        if (vidTtl != null) {
            localDataStore.setLong(vidTtl, LocalDataKey.VID_TTL, sessionState.appId)
        }

        val hid = response.hid
        // The human session is stored only when it changed, so repeated equal values cause no
        // writes.
        if (hid != null && sessionState.humanSession != hid) {
            sessionState.humanSession = hid
            localDataStore.setString(hid, LocalDataKey.HID, sessionState.appId)
        }

        val hidParentDomain = response.hidParentDomain
        if (hidParentDomain != null && sessionState.hidParentDomain != hidParentDomain) {
            sessionState.hidParentDomain = hidParentDomain
            localDataStore.setBoolean(hidParentDomain, LocalDataKey.HID_PARENT_DOMAIN, sessionState.appId)
        }

        // A vid from the response or the fallback is stored and put into the session state, then
        // headers and cookies are rebuilt so they carry it.
        if (newVid != null) {
            localDataStore.setString(newVid, LocalDataKey.VID, sessionState.appId)
            sessionState.vid = newVid
            notifyHeadersUpdated()
            refreshDeviceState()
        }

        // Web root domains, time sync and the config activity are handled only before the first
        // successful exchange marks the session initialized.
        if (!sessionState.initialized) {
            val webRootDomains = response.webRootDomains
            if (webRootDomains == null) {
                // A missing domain list clears only the stored set;
                // sessionState.collectorWebRootDomains keeps its current value.
                localDataStore.setStringSet(null, LocalDataKey.COLLECTOR_WEB_ROOT_DOMAINS, sessionState.appId)
            } else {
                sessionState.collectorWebRootDomains = webRootDomains
                localDataStore.setStringSet(webRootDomains, LocalDataKey.COLLECTOR_WEB_ROOT_DOMAINS, sessionState.appId)
                // Web-view cookies are synced for this app id only when the list is non-empty and
                // an sdkController exists.
                if (webRootDomains.isNotEmpty() && sdkController != null) {
                    SdkController.syncWebViewCookies(arrayListOf(sessionState.appId))
                }
            }

            val serverTimeSync = response.serverTimeSync
            if (serverTimeSync != null) {
                sessionState.serverTimeSync = serverTimeSync
                localDataStore.setString(serverTimeSync, LocalDataKey.SERVER_TIME_SYNC, sessionState.appId)
            }

            if (sessionState.policy.allowSharingPolicyWithHuman) {
                try {
                    val configActivities = ActivityDurationTracker.getDurationsJson()
                    val configData = SessionRequest(
                        sessionState,
                        uuid,
                        newVid,
                        sessionId,
                        ApiRequestType.SEND_APP_CONFIG_ACTIVITY,
                        configActivities
                    )
                    // The config-activity send is best effort; any failure is swallowed so it
                    // cannot fail the session request.
                    CollectorPayloadSender(apiClient, ApiCall(configData, null, null)).send()
                } catch (_: Exception) {}
            }
        }

        // Marking the session initialized lets enqueueEvent send directly; events queued before
        // now are sent through the serial scope, one call each.
        sessionState.initialized = true
        // The drain count is read once under the lock, so events queued later are not covered by
        // this drain; they are sent through enqueueEvent, which sends directly once the session is
        // initialized.
        scope.launch { repeat(sessionState.lock.withLock { sessionState.pendingEventsList.size }) { sendPendingUserEvents() } }

        val lockedSessionId = response.sessionId ?: sessionId
        val lockedVid = response.vid ?: newVid
        // Locked items need a session id, a vid and at least one token; any missing part leads to
        // the challenge path.
        val lockedItems = if (lockedSessionId != null && lockedVid != null && response.tokens.isNotEmpty()) {
            LockedItems(lockedSessionId, lockedVid, response.tokens)
        } else {
            null
        }
        if (lockedItems != null) {
            return lockedItems
        }

        // No tokens yet: answer the challenge and ask again
        val challenge = response.challenge
            ?: throw Exception(DalviTroErrorType.INTERNAL_ERROR.message())
        // The challenge is solved from the device model, and the same identifier and detections
        // are sent with the solution.
        val solution = challenge.checksumOf(results.device.deviceModel)
        val challengeActivities = ActivityDurationTracker.getDurationsJson()
        val challengeData = SessionRequest(sessionState, uuid, newVid, sessionId, type, challengeActivities)
        val challengeContext = ApiContext(identifier, results, challenge, solution)
        val challengeResponse = CollectorPayloadSender(apiClient, ApiCall(challengeData, challengeContext, null)).send()

        // Fields missing from the challenge reply keep the values from the first reply.
        sessionId = challengeResponse.sessionId ?: sessionId
        newVid = challengeResponse.vid ?: newVid
        if (sessionId != null && newVid != null && challengeResponse.tokens.isNotEmpty()) {
            return LockedItems(sessionId, newVid, challengeResponse.tokens)
        }
        throw Exception(DalviTroErrorType.INTERNAL_ERROR.message())
    }

    /**
     * Used for event types that need no tokens, where INTERNAL_ERROR only means no tokens came
     * back. That error is swallowed; every other exception, including cancellation, is rethrown.
     */
    public suspend fun sendRequestSafely(
        type: ApiRequestType,
        vid: String?,
        results: DetectionResult
    ) {
        try {
            performRequest(type, vid, results)
        } catch (e: Exception) {
            if (e.message != DalviTroErrorType.INTERNAL_ERROR.message()) {
                throw e
            }
        }
    }
    /**
     * Returns false without storing anything if initialization failed. Otherwise it stores the
     * token on the serial dispatcher, returns true and then runs the entry task.
     */
    public suspend fun submitToken(payload: PrefixedValue): Boolean {
        if (!awaitInitialization()) return false

        return withContext(dispatcher) {
            sessionState.authToken = payload.toKey()
            true
        }.also { SessionEntryTask(this, payload).execute() } // headers prefer the locked token of its type
    }

    public suspend fun setSessionData(data: LockedItems?) {
        // Null data clears the locked items, and the update time is refreshed either way, which
        // resets the background timer in checkBackgroundReturn.
        sessionState.lockedItems = data
        sessionState.lastEventTime = Date().time

        if (data != null) {
            val snapshot = data.snapshot()
            // Uses the same rule as buildHeaders: the last token after sorting by priority, so the
            // stored token matches the authorization header.
            val latestToken = if (snapshot.isEmpty()) {
                null
            } else {
                if (snapshot.size > 1) {
                    snapshot.sortWith(PriorityComparator(data))
                }
                snapshot.last()
            }

            if (latestToken != null) {
                sessionState.authToken = latestToken.toKey()
                // The chosen token is stored under the app id, and then headers and cookies are
                // rebuilt.
                localDataStore.setString(latestToken.toKey(), LocalDataKey.TOKEN, sessionState.appId)

                notifyHeadersUpdated()
                refreshDeviceState()
            }
        }

        // Queued touch events are drained after every session update, whether or not tokens
        // arrived.
        processTouchEvents()
    }

    public fun shouldInterceptUrl(url: URL, source: RequestSource): Boolean {
        val host = url.host
        // Hosts containing this marker are never intercepted, whatever the policy says.
        if (host.contains("vendor.example")) return false

        // 0: automatic interceptor domains, 1: web root domains
        val allowed: Set<String> = when (source.ordinal) {
            0 -> {
                if (sessionState.policy.automaticInterceptorPolicy.interceptorType == HSAutomaticInterceptorType.NONE) return false

                val domains = sessionState.policy.automaticInterceptorPolicy.interceptedDomains(sessionState.appId)
                // An empty interception list here means every host, while an empty web-root list
                // in the next branch means none.
                if (domains.isEmpty()) return true // empty means: intercept all
                domains
            }
            1 -> {
                val domains = sessionState.policy.hybridAppPolicy.webRootDomains(sessionState.appId) + sessionState.collectorWebRootDomains
                if (domains.isEmpty()) return false // empty means: disable
                domains
            }
            else -> throw NoWhenBranchMatchedException()
        }

        // Match by normalized suffix
        return allowed.any { domain ->
            val bareDomain = domain.removePrefix(".")
            // With a leading dot added, suffix matching respects label boundaries. For
            // ".example.com" the host "api.example.com" matches; "badexample.com" does not,
            // because its common suffix is "example.com" without the dot. The bare domain itself
            // matches through the equality test.
            val suffix = ".$bareDomain"

            url.host == bareDomain || url.host.commonSuffixWith(suffix) == suffix
        }
    }

    /**
     * Adds the item under the lock. Once the session is initialized, it sends one queued item
     * right away, which is the oldest and not always this one.
     */
    public suspend fun enqueueEvent(item: LabeledItems) {
        sessionState.lock.withLock {
            sessionState.pendingEventsList.add(item)
        }

        if (sessionState.initialized) {
            sendPendingUserEvents()
        }
    }

    public suspend fun saveUserId(value: String) {
        localDataStore.setString(value, LocalDataKey.USER_ID, sessionState.appId)
        // The event carries the new user id and no URLs.
        enqueueEvent(LabeledItems(value, null))
    }

    /**
     * Removes and sends the oldest queued user event. Detection runs before the try block, so a
     * detection failure reaches the caller instead of the retry path.
     */
    public suspend fun sendPendingUserEvents() {
        val item = sessionState.lock.withLock {
            sessionState.pendingEventsList.removeFirstOrNull()
        } ?: return

        val application = SdkController.application ?: return

        // Uses a new detection runner built on the SDK application, not the instance's
        // deviceDetector, so lastResult used by buildHeaders is not updated by this call.
        val detector = DetectionRunner(application)
        val result = detector.detect(sessionState, DetectionOptions())

        val uuid = SdkController.sessionId
        val model = result.device.deviceModel
        var currentTimeMillis = System.currentTimeMillis()
        // Uses the same timestamp bump as performRequest, sharing TimeState.lastEventTime so
        // identifiers from both paths differ.
        if (currentTimeMillis == TimeState.lastEventTime) {
            currentTimeMillis += 1L
        }
        TimeState.lastEventTime = currentTimeMillis
        val identifier = DeviceIdentifier(UUID(currentTimeMillis, 1L).toString(), model)

        try {
            val activities = ActivityDurationTracker.getDurationsJson()
            val vid = sessionState.vid
            val sessionId = sessionState.lockedItems?.sessionId
            val requestData = SessionRequest(
                sessionState,
                uuid,
                vid,
                sessionId,
                ApiRequestType.ACCOUNT_DEFENDER_EVENT,
                activities
            )
            val apiContext = ApiContext(identifier, result, null, null)

            val userId = item.name
            val events = item.items
            val additionalData = sessionState.additionalData

            val doctor = DoctorAppController.instance
            if (doctor != null) {
                if (result.device.deviceId != null) {
                    doctor.model.nativeModel?.deviceFp = true
                }
                if (userId != null) {
                    doctor.model.nativeModel?.userIdWasSet = true
                }
                // The additional-data flag is set only when there is data and the doctor
                // controller is in its summary state.
                if (!additionalData.isNullOrEmpty() && doctor.isSummaryState()) {
                    doctor.model.nativeModel?.additionalDataChecked = true
                }
                if (!events.isNullOrEmpty()) {
                    doctor.onUserEventsSent()
                }
            }

            val apiClient = ApiClient()
            // The user event: the user id, its registered URLs and the additional data.
            val apiCall = ApiCall(requestData, apiContext, RequestData(userId, events, additionalData))
            CollectorPayloadSender(apiClient, apiCall).send()
        } catch (e: Exception) {
            // An invalid app id removes the session, if an sdkController exists, and the event is
            // not retried.
            if (e.message == DalviTroErrorType.INVALID_APP_ID.message()) {
                if (sdkController != null) {
                    SdkController.removeSession(this)
                }
            } else if (!item.items.isNullOrEmpty()) {
                // The failed event's URLs go back to the front of pendingEvents, and the retry
                // flushes them again with the user id.
                pendingEvents.addAll(0, item.items)
                // An item without URLs, such as the one saveUserId queues, is not retried.
                scheduleRetry()
            }
        }
    }}
