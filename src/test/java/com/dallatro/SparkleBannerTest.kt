/*
 * Drives SparklePackage's one view manager against a real activity under Robolectric. Every
 * RCTEventEmitter.receiveEvent call is recorded as a name and a map. The first test expects a full
 * prop set plus a repeated update to request one ad and emit load, impression and paid events with
 * their values. A click and a load command must then emit click, open, close and a new request.
 * The second test expects a marker size to follow the container height, and two kinds of request
 * to fail with no-fill.
 */
package com.dallatro

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.ads.admanager.AdManagerAdView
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
class SparkleBannerTest {
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val reactContext = ReactApplicationContext(RuntimeEnvironment.getApplication()).apply {
    // The first lambda receives JS module calls: args[1] is the event name, and args[2] is its
    // payload, copied to a HashMap or left empty when null.
    initializeWithInstance({ name, args ->
      if (name == "RCTEventEmitter.receiveEvent") events += args[1] as String to ((args[2] as ReadableMap?)?.toHashMap() ?: emptyMap())
    }, { null })
  }
  /**
   * single() fails the test unless the package creates exactly one view manager.
   */
  private val manager = SparklePackage().createViewManagers(reactContext).single() as SparkleBannerManager
  private val root = FrameLayout(activity).also { activity.setContentView(it) }

  private fun banner(tag: Int): SparkleAdView =
    manager.createView(tag, ThemedReactContext(reactContext, activity, 1)).also {
      // Full width and a fixed 600 px height, inside the activity's content view so layout can
      // run.
      root.addView(it, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600))
    }

  // Props arrive as one transaction, the way React Native hands them over.
  private fun props(view: SparkleAdView, vararg props: Pair<String, Any?>) {
    manager.updateProperties(view, Arguments.makeNativeMap(mapOf(*props)))
    // Idling the main looper runs the posted work, so events from these props arrive before the
    // next assertion.
    shadowOf(Looper.getMainLooper()).idle()
  }

  private fun names() = events.map { it.first }

  @Test fun propsRequestOnceAndEventsReachJavaScript() {
    val view = banner(11)
    props(view, "adUnitId" to "/6499/example/home", "adSizes" to """[{"width":300,"height":250},{"width":320,"height":50}]""",
      "requestOptions" to """{"keywords":["news"],"customTargeting":{"section":["home","top"]}}""",
      "isTablet" to false, "isVisible" to true, "containerWidth" to 360.0, "containerHeight" to 600.0)
    // Sends the same width and visibility again, and the expected list shows no second request.
    props(view, "containerWidth" to 360.0, "isVisible" to true)
    assertEquals(listOf("topAdRequested", "topAdLoaded", "topAdImpression", "topPaid"), names())
    // events[1] is topAdLoaded by the order just checked, and it carries the 300x250 size, the
    // first in adSizes.
    val loaded = events[1].second
    assertEquals(300.0 to 250.0, loaded["width"] to loaded["height"])
    // The expected lineItemId is the ad unit's String.hashCode read as an unsigned 32-bit number,
    // written in decimal.
    assertEquals(("/6499/example/home".hashCode().toLong() and 0xffffffffL).toString(), loaded["lineItemId"])
    assertEquals(mapOf("value" to 0.0, "precision" to 0.0, "currency" to "USD"), events[3].second)

    events.clear()
    (view.getChildAt(0) as AdManagerAdView).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    manager.receiveCommand(view, "load", null)
    shadowOf(Looper.getMainLooper()).idle()
    // take(5) checks only the first five events, so later events don't fail the test.
    assertEquals(listOf("topAdClicked", "topAdOpened", "topAdClosed", "topAdRequested", "topAdLoaded"), names().take(5))
  }

  @Test fun markerSizesResizeWithTheContainerAndNoFillsFail() {
    val adapt = banner(12)
    props(adapt, "adUnitId" to "/6499/example/adapt", "adSizes" to """[{"width":3,"height":3}]""",
      "containerWidth" to 360.0, "containerHeight" to 250.0)
    // Only the height changes, from 250 to 200, and the expected topAdResized carries the new
    // height.
    props(adapt, "containerHeight" to 200.0)
    val sized = events.filter { it.first == "topAdLoaded" || it.first == "topAdResized" }
    assertEquals(listOf(250.0, 200.0), sized.map { it.second["height"] })

    events.clear()
    props(banner(13), "adUnitId" to "/6499/example/empty", "adSizes" to """[{"width":1,"height":1}]""")
    props(banner(14), "adUnitId" to "/6499/example/home", "adSizes" to """[{"width":320,"height":50}]""",
      "requestOptions" to """{"customTargeting":{"nofill":"1"}}""")
    // Expects exactly two failures, both with code "no-fill": banner 13 has only a 1x1 size, and
    // banner 14 sets nofill targeting.
    assertEquals(listOf("no-fill", "no-fill"), events.filter { it.first == "topAdFailedToLoad" }.map { it.second["code"] })
  }
}
