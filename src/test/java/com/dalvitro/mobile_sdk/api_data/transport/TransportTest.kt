/*
 * Tests of the two request transports, one built on Ktor and one on OkHttp, against the fake
 * collector. The tests cover retrying a lost connection at a fixed delay until the retry interval,
 * counted from the request's start time, has passed; failing at once when no interval is given;
 * returning error statuses without retrying them; and switching from Ktor to OkHttp when Ktor
 * classes clash. Lost connections are simulated by an OkHttp interceptor, so both transports are
 * built from the same kind of client.
 */
package com.dalvitro.mobile_sdk.api_data.transport

import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.api_data.ApiError
import com.dalvitro.mobile_sdk.api_data.SdkStateManager
import com.dalvitro.mobile_sdk.configurations.RequestKey
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TransportTest {
    private val url = "https://collector-pxapp1.sdk-backend.example/api/v1/collector/clientError?g=0"

    /** A client whose first [failures] attempts fail as a lost connection would. */
    private fun client(attempts: AtomicInteger, failures: Int) = OkHttpClient.Builder().addInterceptor {
        // Every attempt is counted, failed ones included; attempts up to failures throw before
        // reaching the network, and later ones proceed.
        if (attempts.incrementAndGet() <= failures) throw IOException("connection lost")
        it.proceed(it.request())
    }.build()

    @Test fun bothTransportsRetryAtTheGivenDelayUntilTheIntervalHasPassed() = runBlocking {
        SdkTestSupport.collector()
        // The same checks run on both transports, each built from the prepared client.
        for (make in listOf<(OkHttpClient) -> RequestTransport>(::KtorHttpTransport, ::OkHttpTransport)) {
            val attempts = AtomicInteger()
            // Start time now, 100 ms between retries, 10 s in all: two failures and then a success
            // make three attempts.
            val options = mapOf<String, Any?>(RequestKey.REQUEST_START_TIME.value to System.currentTimeMillis(),
                RequestKey.REQUEST_RETRY_DELAY.value to 100L, RequestKey.REQUEST_RETRY_INTERVAL.value to 10_000L)
            assertEquals(200, make(client(attempts, 2)).sendRequest(url, hashMapOf(), options).statusCode)
            assertEquals(3, attempts.get())

            val failing = AtomicInteger()
            val start = System.currentTimeMillis()
            // Adding pairs to the map replaces those keys, giving a fresh start time and a 700 ms
            // interval while the 100 ms delay stays.
            val shortOptions = options + (RequestKey.REQUEST_START_TIME.value to start) + (RequestKey.REQUEST_RETRY_INTERVAL.value to 700L)
            try {
                make(client(failing, Int.MAX_VALUE)).sendRequest(url, hashMapOf(), shortOptions)
                fail("no failure after the retry interval")
            } catch (e: IOException) {
            }
            // The transport gives up only after the interval has passed.
            assertTrue(System.currentTimeMillis() - start >= 700)
            // A 700 ms window at a 100 ms delay fits about seven attempts; the range 3 to 9 leaves
            // room for slow scheduling.
            assertTrue("${failing.get()} attempts", failing.get() in 3..9)
            // A request that gives up leaves the shared state at CONNECTION_ERROR.
            assertEquals(ApiError.CONNECTION_ERROR, SdkStateManager.state)

            // Without a retry interval a lost connection fails the request at once.
            val once = AtomicInteger()
            try {
                // Empty options mean no retry interval at all.
                make(client(once, Int.MAX_VALUE)).sendRequest(url, hashMapOf(), emptyMap())
                fail("no failure without a retry interval")
            } catch (e: IOException) {
            }
            assertEquals(1, once.get())

            // An error status is returned as it came, not retried.
            val answers = AtomicInteger()
            val unavailable = OkHttpClient.Builder().addInterceptor {
                answers.incrementAndGet()
                // Each real answer is rewritten to status 503.
                it.proceed(it.request()).newBuilder().code(503).build()
            }.build()
            assertEquals(503, make(unavailable).sendRequest(url, hashMapOf(), options).statusCode)
            assertEquals(1, answers.get())
        }
    }

    @Test fun aKtorConflictSwitchesToOkHttpAndIsReportedOnce() = runBlocking {
        SdkTestSupport.collector()
        // Resets the once-only flag and the state so this test sees its own report.
        KtorConflictReporter.conflictReported = false
        SdkStateManager.setState(ApiError.STABLE)
        val transport = ResilientHttpTransport(OkHttpClient())
        // Throws NoClassDefFoundError only for the Ktor transport, as a class clash would, and
        // sends normally on any other transport.
        val conflict: suspend (RequestTransport) -> HSHTTPResponse = {
            if (it is KtorHttpTransport) throw NoClassDefFoundError("io/ktor/client/engine/HttpClientEngine")
            it.sendRequest(url, hashMapOf(), emptyMap())
        }
        assertEquals(200, transport.executeWithFallback(conflict).statusCode)
        assertTrue(transport.usingFallback)
        assertEquals(ApiError.KTOR_CONFLICT, SdkStateManager.state)
        // A second transport meets the same conflict, but the log still holds one entry, because
        // conflictReported is kept on KtorConflictReporter rather than per transport.
        ResilientHttpTransport(OkHttpClient()).executeWithFallback(conflict)
        // The count is taken under the SDK's log tag.
        assertEquals(1, ShadowLog.getLogsForTag("AcmeShieldSDK").size)
    }
}
