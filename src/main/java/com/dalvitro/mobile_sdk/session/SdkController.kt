/*
 * Coordinates the SDK process-wide. start validates the app IDs and policy, wires shared services
 * and interceptors to this object, then creates one SessionManager per app ID, each with its own
 * policy copy. The sessions list is the shared state that findSession, findSessionForUrl and
 * getSessionModel scan in start order. Process lifecycle callbacks, registered once on the main
 * thread, resume sessions and toggle touch and motion detection using the first session's policy.
 * Challenges go from solveChallenge through runChallenge, which waits for session readiness and
 * then BlockManager, with delegate notices posted to the main thread; removeSession tears down a
 * session's work before dropping it.
 */
package com.dalvitro.mobile_sdk.session

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.dalvitro.mobile_sdk.DalviTroErrorType
import com.dalvitro.mobile_sdk.block.BlockInfo
import com.dalvitro.mobile_sdk.block.BlockManager
import com.dalvitro.mobile_sdk.business_logic.BlockResponseParser
import com.dalvitro.mobile_sdk.business_logic.RequestSource
import com.dalvitro.mobile_sdk.detections.device.motion_interception.InitSensorManager
import com.dalvitro.mobile_sdk.detections.device.motion_interception.KeyRegistrar
import com.dalvitro.mobile_sdk.detections.device.motion_interception.MotionInterceptor
import com.dalvitro.mobile_sdk.detections.device.motion_interception.SensorRegistrar
import com.dalvitro.mobile_sdk.detections.device.motion_interception.SensorUnregistrar
import com.dalvitro.mobile_sdk.detections.device.touch_interception.InitTouchKeysCoroutine
import com.dalvitro.mobile_sdk.detections.device.touch_interception.StartDetectionCoroutine
import com.dalvitro.mobile_sdk.detections.device.touch_interception.StopDetectionCoroutine
import com.dalvitro.mobile_sdk.detections.device.touch_interception.TouchInterceptor
import com.dalvitro.mobile_sdk.detections.session.ActivityDurationTracker
import com.dalvitro.mobile_sdk.detections.session.SessionEvent
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.SaveUserIdJob
import com.dalvitro.mobile_sdk.exception_handler.CrashReporter
import com.dalvitro.mobile_sdk.exception_handler.runInitialLoad
import com.dalvitro.mobile_sdk.extensions.buildCookie
import com.dalvitro.mobile_sdk.extensions.cookieScope
import com.dalvitro.mobile_sdk.extensions.syncCookies
import com.dalvitro.mobile_sdk.api_data.ApiRequestType
import com.dalvitro.mobile_sdk.api_data.HttpTransportHolder
import com.dalvitro.mobile_sdk.api_data.transport.KtorConflictReporter
import com.dalvitro.mobile_sdk.local_data.LocalDataStore
import com.dalvitro.mobile_sdk.local_data.StorageInitTask
import com.dalvitro.mobile_sdk.local_data.StorageType
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import com.dalvitro.mobile_sdk.main.HSBotDefender
import com.dalvitro.mobile_sdk.main.HSBotDefenderChallengeResult
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.dalvitro.mobile_sdk.main.policy.HSStorageMethod
import com.dalvitro.mobile_sdk.models.ClientPayload
import com.dalvitro.mobile_sdk.requests_interceptor.HumanRequestInterceptor
import com.dalvitro.mobile_sdk.web_view_interception.WebViewInterceptionMode
import com.dalvitro.mobile_sdk.web_view_interception.WebViewInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.net.URL
import java.util.Date
import java.util.Timer
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** Holds all session managers for the active session and routes app lifecycle events. */
object SdkController : DefaultLifecycleObserver {
    /** Internal coroutine scope. */
    val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /** Lifecycle timer for periodic session refresh. */
    var timer: Timer? = null

    var lastEventTime: Long = 0

    /** Active sessions, one per app ID. */
    val sessions = CopyOnWriteArrayList<SessionManager>()

    /** Shared WebView interceptor. */
    internal val interceptionRegistry = WebViewInterceptor()

    /**
     * Set by start once validation passes, before any session exists; null until the first
     * successful start.
     */
    var application: Application? = null
    /**
     * COOKIES until start recomputes it from the hybrid app policy; syncWebViewCookies reads it
     * for each cookie value, so it must be set before that call.
     */
    var webViewMode: WebViewInterceptionMode = WebViewInterceptionMode.COOKIES
    internal val sessionsLock = ReentrantLock()

    /**
     * Generated once when the object is first loaded, then shared by all sessions in the process.
     */
    val sessionId = UUID.randomUUID().toString()
    /**
     * Taken together with sessionId when the object loads, not at start.
     */
    val createdAt = Date()
    /**
     * Read and written only inside synchronized(initLock) in registerProcessObserver, so only the
     * first caller sees it false.
     */
    private var initialized = false
    private val initLock = Any()
    internal val pendingCookiesLock = ReentrantLock()
    /**
     * Maps each app ID to its pending cookie map; storePendingCookies touches it only while
     * holding pendingCookiesLock and never stores an empty map there.
     */
    internal val pendingCookies = HashMap<String, HashMap<String, String>>()


    /**
     * A malformed URL or no matching session both yield null.
     */
    fun getSessionModel(url: String): ClientPayload? {
        // The URL is matched against sessions as a WEB request. Any exception from parsing or
        // matching is turned into null, so callers can't tell a bad URL from an unknown one.
        return try {
            val session = findSessionForUrl(URL(url), RequestSource.WEB)
            session?.sessionState?.clientPayload
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns the session for [appId], the first session when [appId] is `null`, or `null` if none matches.
     */
    internal fun findSession(appId: String?): SessionManager? {
        // Scans a snapshot of the copy-on-write list in start order. Example: with sessions for A
        // then B, findSession(null) gives A, findSession("B") gives B and findSession("C") gives
        // null.
        for (session in sessions) {
            if (appId == null || session.sessionState.appId == appId) {
                return session
            }
        }
        return null
    }

    /** Throws when multiple sessions exist and appId is missing. */
    @Throws(Exception::class)
    internal fun checkAppId(appId: String?) {
        // With a single session, the app ID may be omitted.
        if (sessions.size > 1 && appId == null) {
            // Example: with sessions for A and B, checkAppId(null) throws MISSING_APP_ID; with
            // only A it returns, and findSession(null) then yields A. With no sessions it also
            // returns.
            throw Exception(DalviTroErrorType.MISSING_APP_ID.message())
        }
    }


    fun syncWebViewCookies(appIds: ArrayList<String>) {
        for (appId in appIds) {
            // App IDs with no session are skipped without error.
            val session = findSession(appId) ?: continue
            val jso = session.sessionState
            // The + forms a set union, so a domain in both lists yields one cookie. Example:
            // policy {a.com} plus collector {a.com, b.com} gives cookies for a.com and b.com only.
            val rootDomains = jso.policy.hybridAppPolicy.webRootDomains(jso.appId) + jso.collectorWebRootDomains
            rootDomains.forEach { domain ->
                val mode = when (webViewMode) {
                    WebViewInterceptionMode.COOKIES -> "2"
                    WebViewInterceptionMode.SESSION_STORAGE -> "3"
                }
                // One cookie is built per root domain, with a max age of 31536000 s (365 days),
                // and each sync is launched separately.
                val cookies = arrayListOf(buildCookie(domain, "_pxwvm", mode, 31536000L))
                // The launch returns at once, so the cookies may not be synced yet when this
                // method, or start, returns.
                cookieScope.launch {
                    syncCookies(cookies)
                }
            }
        }
    }

    /**
     * Resumes sessions and restarts touch and motion detection.
     */
    override fun onStart(android: LifecycleOwner) {
        // A java.util.Timer cannot be rescheduled once cancelled. onStop therefore nulls it, and
        // the next onStart builds a new one. The first refresh runs after 300000 ms (5 minutes)
        // and then repeats every 5 minutes.
        if (timer == null) {
            timer = Timer()
            timer?.schedule(SessionRefreshTask(), 300000L, 300000L)
        }
        // Each session's resume work runs on that session's own scope, and onStart does not wait
        // for any of it.
        for (session in sessions) {
            session.scope.launch { SessionStateLambda(session).invokeSuspend() }
        }
        // Runs even with no sessions, because the early return below comes after it.
        BlockManager.showNextBlock()
        
        // Restart touch and motion interception
        val firstSession = findSession(null) ?: return
        val firstJso = firstSession.sessionState
        val policy = firstJso.policy
        if (policy != null && policy.detectionPolicy.allowTouchDetection) {
            TouchInterceptor.scope.launch {
                StartDetectionCoroutine()()
            }
            // Motion is nested under touch, so a policy allowing only motion starts no detection
            // here.
            if (policy.detectionPolicy.allowDeviceMotionDetection) {
                MotionInterceptor.sensorScope.launch {
                    SensorRegistrar()()
                }
            }
        }
    }

    /** Posts an app-foreground event. */
    override fun onResume(android: LifecycleOwner) {
        ActivityDurationTracker.startEvent(SessionEvent.AppForeground)
    }

    /** Posts an app-inactive event. */
    override fun onPause(android: LifecycleOwner) {
        ActivityDurationTracker.startEvent(SessionEvent.AppInactive)
    }

    /**
     * Logs background events and notifies sessions.
     * Also stops touch and motion interception.
     */
    override fun onStop(android: LifecycleOwner) {
        // Stop the timer
        timer?.cancel()
        timer = null

        ActivityDurationTracker.startEvent(SessionEvent.AppBackground)
        
        // Notify sessions
        for (session in sessions) {
            // These requests run on each session's scope, so one still pending when removeSession
            // cancels that scope is dropped.
            session.scope.launch {
                RequestRegisterTask(session, ApiRequestType.APP_WENT_TO_BACKGROUND).execute()
            }
        }
        
        // Stop touch and motion interception
        val firstSession = findSession(null) ?: return
        val firstJso = firstSession.sessionState
        val policy = firstJso.policy
        if (policy != null && policy.detectionPolicy.allowTouchDetection) {
            TouchInterceptor.scope.launch {
                StopDetectionCoroutine()()
            }
            // Sensors are unregistered only if a sensor manager and an event channel already
            // exist.
            if (policy.detectionPolicy.allowDeviceMotionDetection && MotionInterceptor.isSensorManagerInitialized) {
                if (MotionInterceptor.isEventChannelInitialized) {
                    // The channel is read now on the calling thread, so the coroutine unregisters
                    // the channel current at onStop even if the property changes later.
                    val channel = MotionInterceptor.eventChannel
                    // The flag is cleared at once, before the unregister coroutine gets to run.
                    MotionInterceptor.collecting = false
                    MotionInterceptor.sensorScope.launch {
                        SensorUnregistrar(channel)()
                    }
                }
            }
        }
    }

    /** No-op lifecycle hook. */
    override fun onCreate(android: LifecycleOwner) {
    }

    /** No-op lifecycle hook. */
    override fun onDestroy(android: LifecycleOwner) {
    }

    /** Checks whether two sessions represent the same app. */
    fun isSameAppId(a: SessionManager, b: SessionManager): Boolean {
        val sessionA = a.sessionState
        val sessionB = b.sessionState
        // Sessions are compared by app ID only, not by identity.
        return sessionB.appId == sessionA.appId
    }

    internal fun storePendingCookies(cookies: HashMap<String, String>, appId: String) {
        // Example: storing {"k": "v"} for A and then an empty map for A leaves no entry for A at
        // all.
        return pendingCookiesLock.withLock {
            if (cookies.isEmpty()) {
                pendingCookies.remove(appId)
            } else {
                // A copy is stored, so later changes to the caller's map are not seen. An empty
                // map clears the app's entry instead of storing it.
                pendingCookies[appId] = HashMap(cookies)
            }
        }
    }


    /**
     * Starts singleton services and creates active sessions.
     * @throws Exception if app IDs are missing, the policy is invalid or start is called twice.
     */
    @Throws(Exception::class)
    fun start(android: Application, appIds: ArrayList<String>, policy: HSPolicy) {
        // Empty strings are dropped, so a list of only empty IDs counts as missing.
        val nonEmptyAppIds = ArrayList<String>()
        for (appId in appIds) {
            if (appId.isNotEmpty()) {
                nonEmptyAppIds.add(appId)
            }
        }
        // Example: ["", "A", "", "B"] becomes [A, B], while [""] or an empty list throws
        // MISSING_APP_ID before anything else is checked.
        if (nonEmptyAppIds.isEmpty()) {
            throw Exception(
                DalviTroErrorType.MISSING_APP_ID.message()
            )
        }

        // Validate web root domains
        for (rootDomain in policy.hybridAppPolicy.webRootDomains.values) {
            for (domain in rootDomain) {
                var isInvalid = false
                // Null elements, reachable through the Java API, are rejected here together with
                // empty and whitespace-only domains.
                if (domain.isNullOrBlank()) {
                    throw Exception(
                        DalviTroErrorType.WEB_ROOT_DOMAIN_IS_NOT_VALID.message()
                    )
                }

                var trimmedDomain = domain
                // Only one leading dot is stripped, so "..a.com" keeps a dot, its first label is
                // empty and the pattern rejects it.
                if (domain.startsWith(".")) {
                    trimmedDomain = domain.substring(1)
                }

                if (trimmedDomain.contains("http://") || trimmedDomain.contains("https://") || trimmedDomain.contains("/") || !trimmedDomain.matches(
                        Regex("^(?!-)([a-zA-Z0-9-]{1,63}\\.)+[a-zA-Z]{2,63}$")
                    )
                ) {
                    isInvalid = true
                }

                if (isInvalid) {
                    throw Exception(
                        DalviTroErrorType.WEB_ROOT_DOMAIN_IS_NOT_VALID.message()
                    )
                }
            }
        }

        // Sanity checks
        if (sessions.isNotEmpty()) {
            // This check comes after input validation but before any side effects, so a rejected
            // second start changes nothing.
            throw Exception(
                DalviTroErrorType.START_CALLED_MORE_THAN_ONCE.message()
            )
        }

        // Ensure automatic interception is configured with valid interceptedDomains
        val interceptorType = policy.automaticInterceptorPolicy.interceptorType
        // With one app ID, every intercepted request can go to that session. Only multiple app IDs
        // need per-app intercepted domains to route requests.
        if (interceptorType != HSAutomaticInterceptorType.NONE && nonEmptyAppIds.size > 1) {
            val appIdIterator = nonEmptyAppIds.iterator()
            while (appIdIterator.hasNext()) {
                val appId = appIdIterator.next()
                // Example: app IDs [A, B], a type other than NONE and intercepted domains only for
                // A: A passes and B throws. With NONE, or with app IDs [A] alone, no domains are
                // needed.
                if (policy.automaticInterceptorPolicy.interceptedDomains(appId).isEmpty()) {
                    throw Exception(
                        DalviTroErrorType.AUTOMATIC_INTERCEPTOR_IS_NOT_CONFIGURED_CORRECTLY.message()
                    )
                }
            }
        }

        // Start singleton services once
        val logAppId = nonEmptyAppIds.first()
        // The first non-empty app ID owns logging, crash reporting and the doctor app. An app ID
        // set earlier is kept.
        if (LogSubmitter.logEndpoint == null) {
            LogSubmitter.logEndpoint = logAppId
        }
        // The when covers every HSStorageMethod, so a new storage method fails to compile until it
        // is mapped here.
        val storageType = when (policy.storageMethod) {
            HSStorageMethod.SHARED_PREFERENCES -> StorageType.SHARED_PREFERENCES
            HSStorageMethod.DATA_STORE -> StorageType.DATA_STORE
        }
        // The compare-and-set keeps storage init to once per process. This holds even if start
        // runs again after all sessions were removed, and the app IDs of that later call are not
        // passed to it.
        if (LocalDataStore.migrationStarted.compareAndSet(false, true)) {
            // Launched on the storage dispatcher and not awaited, so storage may still be
            // initialising when the sessions below start.
            CoroutineScope(LocalDataStore.storageDispatcher).launch {
                StorageInitTask(android, storageType, nonEmptyAppIds)()
            }
        }
        // Assigned only after every check has passed, so a rejected start leaves the previous
        // application in place.
        application = android
        // The interceptors and the block manager are pointed at this object before any session
        // exists. They can see an empty session list for a while.
        HumanRequestInterceptor.sessionManager = this
        HumanRequestInterceptor.challengeManager = this
        interceptionRegistry.userAgentSession = this
        interceptionRegistry.sessionStorageSession = this
        BlockManager.sessionHolder = this
        // From a background thread the registration is posted to the main thread, so lifecycle
        // callbacks may begin after start returns.
        registerProcessObserver()
        val transport = HttpTransportHolder.transport
        // Checked on every start; unlike the crash handler, no once-only flag guards this report.
        if (transport.usingFallback) {
            KtorConflictReporter.INSTANCE.reportConflict(transport.fallbackCause)
        }
        // Because the crash reporter is set up once, it keeps the first app ID of the first
        // successful start in the process.
        val crashAppId = nonEmptyAppIds.first()
        if (CrashReporter.isStarted.compareAndSet(false, true)) {
            CrashReporter.appId = crashAppId
            CrashReporter.application = android
            // The previous default handler is saved before this one replaces it. The install
            // happens only once per process.
            CrashReporter.previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter)
        }
        // A flag separate from isStarted gates the initial load, which runs on Dispatchers.Default
        // while start carries on.
        if (CrashReporter.isRunning.compareAndSet(false, true)) {
            CoroutineScope(Dispatchers.Default).launch {
                runInitialLoad()
            }
        }

        // Posted on each successful start, before any session exists.
        ActivityDurationTracker.startEvent(SessionEvent.AppLaunch)

        if (policy.doctorAppPolicy.enabled) {
            // Bootstrap the doctor app
            val doctorAppId = nonEmptyAppIds.first()
            // An existing controller is kept, along with the app ID and policy it was built with.
            if (DoctorAppController.instance == null) {
                DoctorAppController.instance = DoctorAppController(android, doctorAppId, policy)
            }
            // This blocks the calling thread until the user ID is saved.
            runBlocking {
                SaveUserIdJob(doctorAppId).run()
            }
        }

        // Create and initiate session for each account
        for (appId in nonEmptyAppIds) {
            val session = SessionManager(android, this)
            // The app id is known at once, so findSession finds the session right after start.
            session.sessionState.appId = appId
            // So is the policy, whose root domains syncWebViewCookies reads below.
            session.sessionState.policy = policy.copy()
            // Sessions are added in app ID order. findSession(null) and findSessionForUrl
            // therefore prefer earlier app IDs.
            sessions.add(session)

            // A new session always passes this check. The compare-and-set only matters if the same
            // instance is started elsewhere.
            if (session.initialized.compareAndSet(false, true)) {
                // startSessionCoroutine receives the policy object passed to start, while
                // sessionState keeps the copy made above.
                session.scope.launch {
                    session.startSessionCoroutine(appId, policy)
                }
            }
        }
        
        // Set web view mode based on policy
        // If external web views are supported, use cookies mode, otherwise session storage (if JS evaluation allowed)
        webViewMode = when {
            // Example: supportExternalWebViews false and allowJavaScriptEvaluation true give
            // SESSION_STORAGE, so syncWebViewCookies writes "3"; both false give COOKIES and "2".
            policy.hybridAppPolicy.supportExternalWebViews -> WebViewInterceptionMode.COOKIES
            policy.hybridAppPolicy.allowJavaScriptEvaluation -> WebViewInterceptionMode.SESSION_STORAGE
            else -> WebViewInterceptionMode.COOKIES
        }

        // This must come after webViewMode is set, because the cookie value is read from the mode.
        syncWebViewCookies(nonEmptyAppIds)

        // Initialize touch and motion interception services
        if (policy.detectionPolicy.allowTouchDetection) {
            // Touch and motion setup here follows the policy passed to start, while onStart and
            // onStop later follow the first session's copy of it.
            TouchInterceptor.sessionManager = this
            TouchInterceptor.scope.launch {
                InitTouchKeysCoroutine(nonEmptyAppIds)()
            }

            // Register touch listener
            TouchInterceptor.registerTouchListener(android)

            if (policy.detectionPolicy.allowDeviceMotionDetection) {
                MotionInterceptor.sensorScope.launch {
                    // This launch and the next one are separate coroutines on sensorScope, and
                    // nothing here makes one wait for the other.
                    KeyRegistrar(nonEmptyAppIds)()
                }

                // Register sensors with the application
                MotionInterceptor.sensorScope.launch {
                    InitSensorManager(android)()
                }
            }
        }

    }


    /**
     * Unlike findSession, each session decides by URL and source whether it intercepts; null when
     * none does, which getSessionModel passes on as a null payload.
     */
    fun findSessionForUrl(url: URL, source: RequestSource): SessionManager? {
        for (session in sessions) {
            // The first matching session wins, in start order.
            if (session.shouldInterceptUrl(url, source)) {
                return session
            }
        }
        return null
    }

    /**
     * Must run on the main thread; registerProcessObserver posts this call there when invoked from
     * another thread.
     */
    fun registerLifecycleObserver() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Parses the block metadata from [response] and runs the challenge for the matching session.
     * @throws Exception when the block metadata is invalid or no session matches it.
     */
    suspend fun solveChallenge(response: String, url: String?): HSBotDefenderChallengeResult {
        // A null parse result and an unknown app ID are reported the same way, and nothing is
        // posted to the delegate in either case.
        val blockInfo = BlockResponseParser.parseBlockResponse(response)
            ?: throw Exception(DalviTroErrorType.INVALID_BLOCK_METADATA.message())
        // A block with no app ID matches the first session, because findSession treats null as
        // "any". Both a parse failure and an unknown app ID raise the same error.
        val session = findSession(blockInfo.appId)
            ?: throw Exception(DalviTroErrorType.INVALID_BLOCK_METADATA.message())

        // No cancel callback is given and rendered is true, so a cancelled challenge reaches the
        // caller only as the CANCELLED result.
        return if (runChallenge(session, blockInfo, url, null, true)) {
            HSBotDefenderChallengeResult.SOLVED
        } else {
            HSBotDefenderChallengeResult.CANCELLED
        }
    }

    /**
     * Runs the challenge flow for a session once the session is ready.
     * Returns true if the challenge was solved.
     */
    suspend fun runChallenge(
        session: SessionManager,
        blockInfo: BlockInfo,
        url: String?,
        onCancel: ((HSBotDefenderChallengeResult) -> Unit)?,
        rendered: Boolean
    ): Boolean {
        // Doctor tracking
        val controller = DoctorAppController.instance
        // The doctor app's native model is marked only when a controller exists and is in summary
        // state; otherwise nothing is recorded.
        if (controller != null && controller.isSummaryState()) {
            val model = controller.model.nativeModel
            if (model != null) {
                model.responseHandler = true
            }
        }
        // The delegate hears about the block on the main thread right away, before the session is
        // ready and the challenge runs.
        Handler(Looper.getMainLooper()).post {
            notifyBotDefenderRequestBlocked(blockInfo, url)
        }

        // CancellationException must be caught before Exception because it is a subclass. A
        // cancelled readiness, for example after removeSession, ends the flow as cancelled. Any
        // other failure of session start is ignored, and the challenge still runs.
        try {
            session.initDeferred.await()
        } catch (t: CancellationException) {
            // Session start was cancelled: report the challenge as cancelled
            Handler(Looper.getMainLooper()).post {
                // Posted to the same main looper as the blocked notice above, so the cancel
                // callback runs after it.
                invokeChallengeCancelled(onCancel)
            }
            return false
        } catch (t: Exception) {
            // A failed session start does not stop the challenge
        }
        
        // The result is BlockManager's; a false from it and a cancelled readiness both end as
        // false.
        if (BlockManager.awaitBlockResult(session, blockInfo, onCancel, rendered)) {
            return true
        }
        return false
    }

    fun invokeChallengeCancelled(onCancel: ((HSBotDefenderChallengeResult) -> Unit)?) {
        onCancel?.invoke(HSBotDefenderChallengeResult.CANCELLED)
    }

    /**
     * Removes a session and clears its timer and jobs.
     * If no sessions remain, it cancels the children of the shared scope.
     */
    fun removeSession(session: SessionManager) {
        // Locking on the session keeps the timer, readiness and scope teardown together. Sessions
        // are dropped from the list only after their work has been cancelled.
        synchronized(session) {
            session.retryTimer?.cancel()
            session.retryTimer = null

            session.initDeferred.cancel()

            // After this, launches on the session's scope, such as those from onStart and onStop,
            // no longer run their bodies.
            session.scope.cancel()
        }
        // Every session with the same app ID is removed, not just this instance. The copy-on-write
        // list lets lifecycle callbacks keep iterating over a snapshot while this runs.
        sessions.removeAll { other ->
            isSameAppId(session, other)
        }

        // Only the children of the shared scope are cancelled. The SupervisorJob stays active, so
        // the scope can be reused if start runs again.
        if (sessions.isEmpty()) {
            scope
                .coroutineContext[Job]
                ?.cancelChildren()
        }
    }

    fun postChallengeRendered(rendered: Boolean, sessionId: String) {
        // Posting puts every delegate callback on the main thread, whatever thread reports the
        // rendering.
        Handler(Looper.getMainLooper()).post {
            notifyBotDefenderChallengeRendered(rendered, sessionId)
        }
    }

    fun postChallengeCancelled(sessionId: String) {
        // The block is completed on the main thread after the delegate has been told.
        Handler(Looper.getMainLooper()).post {
            notifyBotDefenderChallengeCancelled(sessionId)
        }
    }

    fun notifyBotDefenderRequestBlocked(blockInfo: BlockInfo, url: String?) {
        val appId = blockInfo.appId
        // Blocks without an app ID are not reported to the delegate.
        if (appId != null) {
            HSBotDefender.delegate?.botDefenderRequestBlocked(url, appId)
        }
    }
    fun notifyBotDefenderChallengeRendered(rendered: Boolean, sessionId: String) {
        // rendered picks which delegate callback runs; without a delegate neither runs.
        if (rendered) {
            HSBotDefender.delegate?.botDefenderChallengeRendered(sessionId)
        } else {
            HSBotDefender.delegate?.botDefenderChallengeRenderFailed(sessionId)
        }
    }

    fun notifyBotDefenderChallengeCancelled(sessionId: String) {
        try {
            // A delegate exception is caught and dropped, so it doesn't escape the posted runnable
            // on the main thread.
            HSBotDefender.delegate?.botDefenderChallengeCancelled(sessionId)
        } catch (e: Exception) {
        } finally {
            // The block is completed even if the delegate throws, so its waiter is never left
            // hanging.
            BlockManager.completeBlock(sessionId, HSBotDefenderChallengeResult.CANCELLED)
        }
    }


    fun registerProcessObserver() {
        // Only the first call registers the observer, even if several threads race. The flag is
        // set before registration, so a later failure is not retried.
        // LifecycleRegistry.addObserver must run on the main thread, so other threads post the
        // call there.
        synchronized(initLock) {
            if (initialized) {
                return
            }
            initialized = true
        }
        // Looper.myLooper() is null on a thread without a looper, which counts as not the main
        // thread.
        val isMainThread = Looper.myLooper() == Looper.getMainLooper()
        if (isMainThread) {
            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        } else {
            Handler(Looper.getMainLooper()).post {
                registerLifecycleObserver()
            }
        }
    }

}
