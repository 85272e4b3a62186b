/*
 * Creates BBDfpBannerView through the view manager that HorseshoeReactPackage registers, feeds it
 * React props and reads back the events it sends to JS. The ReactApplicationContext is initialized
 * with a handler that catches RCTEventEmitter.receiveEvent calls. That handler keeps each event's
 * name and payload in events, in order.
 */
package com.torlelor.android.plus.ads

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.preference.PreferenceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.torlelor.android.plus.HorseshoeReactPackage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BBDfpBannerViewManagerTest {
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply {
    initializeWithInstance({ name, args ->
      if (name == "RCTEventEmitter.receiveEvent") events += args[1] as String to (args[2] as ReadableMap).toHashMap()
    }, { null })
  }
  @Suppress("UNCHECKED_CAST")
  private val manager = HorseshoeReactPackage().createViewManagers(reactContext)
    .single { it.name == "BBDfpBannerView" } as BBDfpBannerViewManager
  private val root = FrameLayout(activity).also { activity.setContentView(it) }

  /**
   * Each banner fills the width at 600 px high and gets a fixed ad unit, one 300x250 slot size and
   * a 360x600 visible size. The adData pairs come after these keys, so they add keys or replace
   * them.
   */
  private fun banner(tag: Int, vararg adData: Pair<String, Any?>): BBDfpBannerView =
    manager.createView(tag, ThemedReactContext(reactContext, activity, 1)).also {
      root.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600))
      manager.updateProperties(it, Arguments.makeNativeMap(mapOf("isVisible" to true, "adData" to mapOf(
        "adUnitId" to "/6499/example/article", "validAdSlotSizes" to listOf(mapOf("width" to 300, "height" to 250)),
        "visibleContentSize" to mapOf("width" to 360, "height" to 600), *adData))))
      // Three rounds of idling on the main looper run the work the banner posts after the props
      // arrive.
      repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    }

  /**
   * Payload numbers come back as doubles, hence 1.0 and 2.0 in the checks.
   */
  private fun state(name: String) = events.filter { it.first == name }.map { it.second["adState"] }

  @Test fun loadsRendersAndReportsThroughItsEvents() {
    val view = banner(21, "ccpaConsentString" to "1YYN")
    assertEquals(listOf(1.0), state("onDidRequestGAMStatus"))
    assertEquals(listOf(2.0), state("onDidReceiveGAMStatus"))
    assertEquals(mapOf("adState" to 2.0, "width" to 300.0, "height" to 250.0), events.last { it.first == "onDidReceiveAdStatus" }.second)
    assertEquals(1, events.count { it.first == "onDidRecordImpression" })
    // The CCPA string passed in adData is stored in the default shared preferences under
    // IABUSPrivacy_String.
    assertEquals("1YYN", PreferenceManager.getDefaultSharedPreferences(activity).getString("IABUSPrivacy_String", null))

    val adView = view.getChildAt(0) as AdManagerAdView
    adView.appEventListener.onAppEvent("mv-ad-click", "promo-7")
    // The app event's data comes out as the info field of the newest event.
    assertEquals(mapOf("info" to "promo-7"), events.last().second)

    // The ad service refreshes the banner: the next ad, too, moves from its render container into the banner.
    adView.adListener.onAdLoaded()
    repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
    assertEquals(adView, view.getChildAt(0))
  }

  @Test fun failureIsStickyUntilUnloaded() {
    val view = banner(22, "customParams" to mapOf("nofill" to "yes"))
    // The failure is reported with state 3 and error code 3.
    assertEquals(mapOf("adState" to 3.0, "errorCode" to 3.0), events.last().second)
    // Made visible again after the failure, the banner does not request a second time.
    manager.updateProperties(view, Arguments.makeNativeMap(mapOf("isVisible" to true)))
    assertEquals(listOf(1.0), state("onDidRequestGAMStatus"))
    // unloadAd clears the failure, so the next visible update requests once more.
    manager.receiveCommand(view, "unloadAd", null)
    manager.updateProperties(view, Arguments.makeNativeMap(mapOf("isVisible" to true)))
    assertEquals(listOf(1.0, 1.0), state("onDidRequestGAMStatus"))
  }
}
