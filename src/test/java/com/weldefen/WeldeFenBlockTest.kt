package com.weldefen

import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.SdkTestSupport
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.block.BlockChallengeTest
import com.dalvitro.mobile_sdk.block.BlockChallengeTest.Companion.BLOCK
import com.dalvitro.mobile_sdk.block.BlockChallengeTest.Companion.RENDERED
import com.dalvitro.mobile_sdk.block.BlockChallengeTest.Companion.SOLVED_TOKEN
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WeldeFen's handleResponse and canHandleResponse as JavaScript calls them, through the app's React host. */
@RunWith(RobolectricTestRunner::class)
class WeldeFenBlockTest {
    private class Settled : Promise {
        val result = CompletableFuture<Any?>()
        override fun resolve(value: Any?) { result.complete(value) }
        override fun reject(code: String, message: String?, throwable: Throwable?) { result.completeExceptionally(throwable ?: Exception(message)) }
    }

    @After fun end() {
        BlockChallengeTest.endBlocks()
        SdkTestSupport.restart()
    }

    @Test fun handleResponseResolvesWithTheChallengeResultAndSendsBotDefenderEvents() {
        SdkTestSupport.collector()
        val host = (SdkTestSupport.app as ReactApplication).reactHost!!.apply { start() }
        val events = java.util.Collections.synchronizedList(mutableListOf<String>())
        host.setJSReceiver { name, args -> events += "$name ${(args[0] as ReadableMap).toHashMap()}" }
        val module = host.getNativeModule("WeldeFen") as WeldeFenModule
        module.startWithAppId("PXapp1", null, Settled())
        waitFor { DalviTro.BD.headersForURLRequest("PXapp1")["X-PX-AUTHORIZATION"]!!.startsWith("3:") }

        assertTrue(module.canHandleResponse(BLOCK))
        assertFalse(module.canHandleResponse("""{"px_error":"The request was blocked by HUMAN"}"""))
        val unknown = Settled().also { module.handleResponse("""{"action":"captcha","appId":"PXother"}""", it) }
        assertEquals(1, unknown.result.getNow(null))

        val handled = Settled().also { module.handleResponse(BLOCK, it) }
        BlockChallengeTest.play(BlockChallengeTest.awaitBlock().get(), RENDERED, SOLVED_TOKEN)
        waitFor { handled.result.isDone }
        assertEquals(0, handled.result.get())
        assertEquals(listOf("botDefenderRequestBlocked", "botDefenderChallengeRendered", "botDefenderChallengeSolved").map {
            "onBotDefenderEvent {appId=PXapp1, event=$it}"
        }, events.filter { !it.contains("DidUpdateHeaders") })
    }
}
