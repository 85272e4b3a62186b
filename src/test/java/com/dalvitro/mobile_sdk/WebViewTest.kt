/*
 * Tests of the hybrid-app side: setupWebView wrapping a WebViewClient and adding the pxCaptcha
 * bridge, the _pxmd payload cookie and _pxwvm mode cookie written for web root domains, the
 * session-storage copy of the payload, bridge events that change one session's token, and which
 * URLs a session intercepts for web requests. Pages load through SdkTestSupport.loadPage. The
 * After hook puts back the time zone and locale that one test changes, restarts the support state
 * and empties the collector's extra root domains, so no test's setup carries into the next.
 */
package com.dalvitro.mobile_sdk

import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dalvitro.mobile_sdk.SdkTestSupport.app
import com.dalvitro.mobile_sdk.SdkTestSupport.loadPage
import com.dalvitro.mobile_sdk.SdkTestSupport.waitFor
import com.dalvitro.mobile_sdk.business_logic.RequestSource
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.main.HSBotDefenderDelegate
import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.dalvitro.mobile_sdk.session.SdkController
import com.dalvitro.mobile_sdk.web_view_interception.HSJavaScriptInterface
import com.dalvitro.mobile_sdk.web_view_interception.WebViewClientWrapper
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WebViewTest {
    /**
     * Header name of the token, used to read authorization values out of header maps.
     */
    private val authorization = ConfigKey.PX_AUTHORIZATION.value
    /**
     * JUnit builds a fresh instance for every test, so these hold the defaults from before the
     * test ran, and end restores them.
     */
    private val zone = TimeZone.getDefault()
    private val locale = Locale.getDefault()

    @After fun end() {
        TimeZone.setDefault(zone)
        Locale.setDefault(locale)
        SdkTestSupport.restart()
        // Empties the root domains a test added to the fake collector's set.
        SdkTestSupport.collector().webRootDomains.clear()
    }

    @Test fun setupWebViewRegistersOnceWrapsTheClientAndAddsTheBridge() {
        val webView = WebView(app)
        val calls = ArrayList<String>()
        // The inner client records its page callbacks so the test can see what the wrapper passes
        // on, and it answers true for a gone render process.
        val client = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) { calls.add("started $url") }
            override fun onPageFinished(view: WebView, url: String) { calls.add("finished $url") }
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail) = true
        }
        DalviTro.setupWebView(webView, client)
        // A second setup of the same view must not register it twice; pendingViews holds one entry
        // for it.
        DalviTro.setupWebView(webView, client)

        assertEquals(1, SdkController.interceptionRegistry.pendingViews.count { it.webView == webView })
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("pxCaptcha") is HSJavaScriptInterface)
        // The view's client is now the SDK's wrapper, not the client that was passed in.
        val wrapper = shadowOf(webView).webViewClient as WebViewClientWrapper
        loadPage(webView, "https://shop.example/")
        // Exactly these two calls, in this order, show that the wrapper forwarded both page
        // callbacks to the inner client.
        assertEquals(listOf("started https://shop.example/", "finished https://shop.example/"), calls)
        // The page got the pxCaptcha listener.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("pxCaptcha.handleEvent"))
        val gone = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // The wrapper returns the inner client's true for a crashed renderer.
        assertTrue(wrapper.onRenderProcessGone(webView, gone))
    }

    @Test fun cookiesCarryThePayloadAndTheModeForEachRootDomainAndFollowThePayload() {
        // A root domain added to the fake collector's set beside the policy's own; the loop below
        // expects cookies for both.
        SdkTestSupport.collector().webRootDomains.add("web.example")
        // With a zone away from UTC and a German locale, an expiry formatted with the device
        // defaults would fail to parse below.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"))
        Locale.setDefault(Locale.GERMANY)
        val policy = HSPolicy()
        policy.hybridAppPolicy.setWebRootDomains(setOf("shop.example"), "PXapp1")
        policy.hybridAppPolicy.supportExternalWebViews = true
        DalviTro.start(app, "PXapp1", policy)
        waitFor { DalviTro.vid("PXapp1") != null }

        for (url in listOf("https://shop.example/", "https://web.example/")) {
            // The payload first written has no VID; it is rewritten once the collector gives one.
            waitFor { payloadVid(CookieManager.getInstance().getCookie(url))?.optString("v") == DalviTro.vid("PXapp1") }
            // With supportExternalWebViews on, the mode cookie holds 2; in session storage mode it
            // holds 3.
            assertTrue(CookieManager.getInstance().getCookie(url).contains("_pxwvm=2"))
        }
        // The VID's expiry goes out in UTC, as its label says, in English, on a German device in another zone.
        val expiry = payloadVid(CookieManager.getInstance().getCookie("https://shop.example/"))!!.getString("e")
        // This formatter uses English names and UTC, so parsing succeeds only if the cookie's date
        // was written that way.
        val utc = SimpleDateFormat("EEE, dd MMM yyyy H:mm:ss 'UTC'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // vid_ttl holds the expiry in milliseconds, and the formatted string holds whole seconds;
        // for example, 1700000000123 ms compares as 1700000000.
        val ttl = app.getSharedPreferences("com.dalvitro.mobile_sdk.PXapp1", 0).getLong("vid_ttl", 0)
        assertEquals(ttl / 1000, utc.parse(expiry)!!.time / 1000)
        // A domain under neither root domain gets no cookie at all.
        assertNull(CookieManager.getInstance().getCookie("https://other.example/"))
    }

    /**
     * Finds _pxmd among the cookies, which are separated by a semicolon and a space, decodes its
     * Base64 value into JSON and returns its vid object; returns null when the cookie or the
     * object is missing.
     */
    private fun payloadVid(cookies: String?): JSONObject? {
        val value = cookies?.split("; ")?.firstOrNull { it.startsWith("_pxmd=") }?.removePrefix("_pxmd=") ?: return null
        return JSONObject(String(Base64.getDecoder().decode(value))).optJSONObject("vid")
    }

    @Test fun pageEventsReachTheirSessionAndPagesGetTheSessionDataInSessionStorage() {
        SdkTestSupport.collector()
        val policy = HSPolicy()
        // Interceptor type NONE lets two app ids start without intercepted domains, which the
        // default type refuses.
        policy.automaticInterceptorPolicy.interceptorType = HSAutomaticInterceptorType.NONE
        // Only PXapp2 has a web root domain, so pages under it belong to PXapp2.
        policy.hybridAppPolicy.setWebRootDomains(setOf("shop.example"), "PXapp2")
        val updates = ArrayList<String>()
        DalviTro.BD.delegate = object : HSBotDefenderDelegate {
            override fun botDefenderRequestBlocked(url: String?, appId: String) {}
            override fun botDefenderChallengeSolved(appId: String) {}
            override fun botDefenderChallengeCancelled(appId: String) {}
            override fun botDefenderChallengeRendered(appId: String) {}
            override fun botDefenderChallengeRenderFailed(appId: String) {}
            override fun botDefenderDidUpdateHeaders(headers: HashMap<String, String>, appId: String) {
                // Logs each header update as the app id followed by its authorization value.
                updates.add("$appId ${headers[authorization]}")
            }
        }
        DalviTro.start(app, arrayListOf("PXapp1", "PXapp2"), policy)
        waitFor { listOf("PXapp1", "PXapp2").all { DalviTro.BD.headersForURLRequest(it)[authorization]?.startsWith("3:") == true } }
        val firstToken = DalviTro.BD.headersForURLRequest("PXapp1")[authorization]

        val webView = WebView(app)
        DalviTro.setupWebView(webView, null)
        // A page on a subdomain of PXapp2's root domain.
        loadPage(webView, "https://m.shop.example/cart")
        // Session storage mode (the policy's default): the page of PXapp2's domain gets its payload.
        val payload = SdkController.findSession("PXapp2")!!.sessionState.clientPayload!!.toJson()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("""sessionStorage.setItem("_pxmd", "$payload")"""))
        assertTrue(CookieManager.getInstance().getCookie("https://shop.example/").contains("_pxwvm=3"))

        // Running a trivial script overwrites lastEvaluatedJavascript, so the later check can only
        // pass on a script run after the bridge events.
        webView.evaluateJavascript("0", null)
        val bridge = shadowOf(webView).getJavascriptInterface("pxCaptcha") as HSJavaScriptInterface
        // Here the url field carries the app id; START is followed by END with data, which the
        // test expects to become the token 3:webtoken for PXapp2.
        bridge.handleEvent("""{"state":"START","url":"PXapp2","data":""}""")
        bridge.handleEvent("""{"state":"END","url":"PXapp2","data":"HIGH%7C3%7Cwebtoken"}""")
        waitFor { "PXapp2 3:webtoken" in updates }
        // The new token refreshes the payload, and with it the session storage of the registered page.
        waitFor { shadowOf(webView).lastEvaluatedJavascript.contains("sessionStorage.setItem") }
        assertEquals("3:webtoken", DalviTro.BD.headersForURLRequest("PXapp2")[authorization])
        // PXapp1 keeps its first token; the event changed only the session it named.
        assertEquals(firstToken, DalviTro.BD.headersForURLRequest("PXapp1")[authorization])
    }

    @Test fun webInterceptionMatchesRootDomainsAndAnEmptyListInterceptsNone() {
        SdkTestSupport.collector()
        val policy = HSPolicy()
        policy.automaticInterceptorPolicy.interceptorType = HSAutomaticInterceptorType.NONE
        // The leading dot is accepted; the bare domain and its subdomains match, while a different
        // name that merely ends in the same letters does not.
        policy.hybridAppPolicy.setWebRootDomains(setOf(".shop.example"), "PXapp1")
        DalviTro.start(app, arrayListOf("PXapp1", "PXapp2"), policy)
        val withDomains = SdkController.findSession("PXapp1")!!
        assertTrue(withDomains.shouldInterceptUrl(URL("https://shop.example/a"), RequestSource.WEB))
        assertTrue(withDomains.shouldInterceptUrl(URL("https://m.shop.example/a"), RequestSource.WEB))
        assertFalse(withDomains.shouldInterceptUrl(URL("https://myshop.example/a"), RequestSource.WEB))
        // PXapp2 has no root domains, and an empty list intercepts nothing.
        assertFalse(SdkController.findSession("PXapp2")!!.shouldInterceptUrl(URL("https://shop.example/a"), RequestSource.WEB))
    }
}
