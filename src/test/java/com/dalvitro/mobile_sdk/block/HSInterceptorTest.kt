/*
 * Runs real OkHttp calls through HSInterceptor against a local HttpServer that answers 403 with
 * the challenge page unless the X-PX-AUTHORIZATION header holds the solved token. Each test picks
 * an interceptor type through start and fires get on a background thread. The test thread then
 * drives the challenge activity with awaitBlock and play while the call waits. The seen list,
 * filled by the server handler, shows how many times the request reached the server and which
 * header it carried.
 */
package com.dalvitro.mobile_sdk.block

import android.app.Application
import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.block.BlockChallengeTest.Companion.BLOCK
import com.dalvitro.mobile_sdk.block.BlockChallengeTest.Companion.RENDERED
import com.dalvitro.mobile_sdk.block.BlockChallengeTest.Companion.SOLVED_TOKEN
import com.dalvitro.mobile_sdk.block.BlockChallengeTest.Companion.awaitBlock
import com.dalvitro.mobile_sdk.block.BlockChallengeTest.Companion.play
import com.dalvitro.mobile_sdk.block.BlockChallengeTest.Companion.startedBlock
import com.dalvitro.mobile_sdk.main.HSBotDefenderErrorType
import com.dalvitro.mobile_sdk.main.HSInterceptor
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture

/** HSInterceptor on an OkHttp client, against a protected server that blocks until the challenge's token comes. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HSInterceptorTest {
    /** The authorization header of each request the protected server got. */
    private val seen = java.util.Collections.synchronizedList(mutableListOf<String?>())
    // "localhost" is where the hosts file points it; the same server by its address is another host.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("localhost"), 0), 10).apply {
        // The handler answers every path. Only an exact "3:solvedtoken" header gets 200 "cart";
        // any other header, or none, gets 403 with BLOCK.
        createContext("/") { exchange ->
            val token = exchange.requestHeaders.getFirst("X-PX-AUTHORIZATION").also { seen += it }
            val (code, body) = if (token == "3:solvedtoken") 200 to "cart" else 403 to BLOCK
            exchange.sendResponseHeaders(code, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val client = OkHttpClient.Builder().addInterceptor(HSInterceptor()).build()

    /**
     * Only "localhost" is intercepted, under app id PXapp1, so the same server reached by its
     * address serves as a host the interceptor leaves alone.
     */
    private fun start(type: HSAutomaticInterceptorType) = BlockChallengeTest.startSdk(HSPolicy().apply {
        automaticInterceptorPolicy.interceptorType = type
        automaticInterceptorPolicy.setInterceptedDomains(setOf("localhost"), "PXapp1")
    })

    /**
     * The call runs on the common pool so that the test thread stays free to show and play the
     * challenge while execute blocks; the future holds the status code and the body.
     */
    private fun get(host: String): CompletableFuture<Pair<Int, String>> = CompletableFuture.supplyAsync {
        client.newCall(Request.Builder().url("http://$host:${server.address.port}/cart").build()).execute()
            .use { it.code to it.body!!.string() }
    }

    /**
     * Stops the server and ends any block activity before the SDK restarts, so the next test
     * starts with neither.
     */
    @After fun end() {
        server.stop(0)
        BlockChallengeTest.endBlocks()
        SdkTestSupport.restart()
    }

    @Test fun solvedChallengeRetriesTheRequestOnceAndOtherHostsPassUntouched() {
        start(HSAutomaticInterceptorType.INTERCEPT_AND_RETRY_REQUEST)
        val call = get("localhost")
        play(awaitBlock().get(), RENDERED, SOLVED_TOKEN)
        waitFor { call.isDone }
        assertEquals(200 to "cart", call.get())
        // The first request carries a "3:" header that is not the solved one and is blocked; the
        // retry carries the solved token. That gives [true, false], and the server saw exactly two
        // requests.
        assertEquals(listOf(true, false), seen.map { it!!.startsWith("3:") && it != "3:solvedtoken" })

        seen.clear()
        // Addressed by IP the host is not intercepted: no header is added, the server's 403 page
        // comes back as it is, and no challenge starts.
        assertEquals(403 to BLOCK, get(server.address.address.hostAddress).get())
        assertEquals(listOf(null), seen)
        assertNull(startedBlock())
    }

    @Test fun delayedResponseCarriesTheChallengesOutcome() {
        start(HSAutomaticInterceptorType.INTERCEPT_WITH_DELAYED_RESPONSE)
        val call = get("localhost")
        val block = awaitBlock()
        // The back press cancels the challenge; the activity is then taken through pause, stop and
        // destroy.
        block.get().onBackPressedDispatcher.onBackPressed()
        block.pause().stop().destroy()
        waitFor { call.isDone }
        assertEquals(403 to DalviTro.BD.errorBody(HSBotDefenderErrorType.CHALLENGE_WAS_CANCELLED), call.get())
        // There is one server hit, so cancelling brings no retry, and the 403 body is the SDK's
        // cancellation error rather than the server page.
        assertEquals(1, seen.size)
    }

    @Test fun plainInterceptAnswersBlockedAtOnceWhileTheChallengeShows() {
        start(HSAutomaticInterceptorType.INTERCEPT)
        // The call finishes with the SDK's blocked error without anyone playing the challenge, and
        // awaitBlock afterwards shows the challenge was started anyway.
        assertEquals(403 to DalviTro.BD.errorBody(HSBotDefenderErrorType.REQUEST_WAS_BLOCKED), get("localhost").get())
        awaitBlock()
    }
}
