package com.dalvitro.mobile_sdk.api_data.transport

import com.dalvitro.mobile_sdk.api_data.ApiError
import com.dalvitro.mobile_sdk.api_data.SdkStateManager
import java.util.concurrent.CancellationException
import okhttp3.OkHttpClient

/**
 * A transport that defaults to [KtorHttpTransport] but automatically falls back
 * to [OkHttpTransport] if a Ktor/kotlinx linkage error, classpath error, or service-loading error occurs
 * during construction or request execution.
 *
 * The fallback is one-way: once switched, all subsequent requests use OkHttp
 * for the lifetime of this transport instance.
 */
internal class ResilientHttpTransport(
    private val client: OkHttpClient,
) : RequestTransport {

    @Volatile
    private lateinit var activeTransport: RequestTransport

    // Tracks whether we triggered the fallback.
    @Volatile
    var usingFallback: Boolean = false
        private set

    @Volatile
    var fallbackCause: Throwable? = null
        private set

    private val lock = Any()

    // Keep references to both transports so the primary can be closed on fallback.
    @Volatile
    private var primaryTransport: KtorHttpTransport? = null
    private var fallbackTransport: OkHttpTransport? = null

    init {
        activeTransport = try {
            KtorHttpTransport(client).also { primaryTransport = it }
        } catch (t: Throwable) {
            // Cancellation and VM errors such as OutOfMemoryError propagate unchanged and never
            // trigger the fallback.
            if (t is CancellationException || t is VirtualMachineError) throw t
            if (KtorErrors.hasKtorCause(t)) {
                switchToFallback(t)
                // This is non-null here because usingFallback is still false during construction,
                // so switchToFallback always creates the OkHttp transport.
                fallbackTransport!!
            } else {
                throw t
            }
        }
    }

    override suspend fun sendRequest(
        url: String,
        headers: HashMap<String, String>,
        params: Map<String, Any?>,
    ): HSHTTPResponse = executeWithFallback { it.sendRequest(url, headers, params) }

    override suspend fun sendRequestWithBody(
        url: String,
        headers: HashMap<String, String>,
        body: Any?,
        params: Map<String, Any?>,
    ): HSHTTPResponse = executeWithFallback { it.sendRequestWithBody(url, headers, body, params) }

    suspend fun executeWithFallback(block: suspend (RequestTransport) -> HSHTTPResponse): HSHTTPResponse {
        // Fast path: already on fallback, no need to check or catch.
        if (usingFallback) return block(activeTransport)

        return try {
            val transport = synchronized(lock) {
                // primaryTransport is null only after a switch, and then activeTransport is the
                // fallback.
                if (usingFallback) activeTransport else (primaryTransport ?: activeTransport)
            }
            block(transport)
        } catch (t: Throwable) {
            if (t is CancellationException || t is VirtualMachineError) throw t
            // usingFallback also counts because another coroutine may have switched while this
            // request ran on the primary. Either way the block runs a second time on OkHttp, so a
            // request can be sent twice.
            if (KtorErrors.hasKtorCause(t) || usingFallback) {
                if (!usingFallback) switchToFallback(t)
                block(activeTransport)
            } else {
                throw t
            }
        }
    }

    private fun switchToFallback(cause: Throwable) {
        val previousPrimary: KtorHttpTransport?
        synchronized(lock) {
            if (usingFallback) return // already switched by another coroutine
            fallbackTransport = OkHttpTransport(client)
            previousPrimary = primaryTransport
            primaryTransport = null
            // This is assigned before usingFallback so that the unlocked fast path, once it reads
            // true, also sees the OkHttp transport.
            activeTransport = fallbackTransport!!
            fallbackCause = cause
            usingFallback = true
        }
        // The client is closed outside the lock so other callers are not held up during shutdown.
        // In-flight Ktor requests that then fail are retried on OkHttp above.
        previousPrimary?.httpClient?.close()

        SdkStateManager.setState(ApiError.KTOR_CONFLICT)
        KtorConflictReporter.INSTANCE.reportConflict(cause)
    }
}
