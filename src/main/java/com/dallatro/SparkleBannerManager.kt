/*
 * Exposes a Google Ad Manager banner as a React Native native view. JavaScript props are stored on
 * each SparkleAdView, and once per update transaction the manager either loads a new ad or resizes
 * the one already shown. Props that change what is requested set propsChanged and clear
 * hasRequestedAd, while dimension props set layoutChanged; onAfterUpdateTransaction consumes both
 * flags. performRequest tears down the previous AdManagerAdView, waits for a non-zero layout,
 * builds the request from stored preferences and JSON request options, and wires SDK callbacks to
 * top* events sent through the view's event dispatcher. The ad view is always looked up as the
 * container's child at index 0.
 */
package com.dallatro

import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.SparkleBannerManagerDelegate
import com.facebook.react.viewmanagers.SparkleBannerManagerInterface
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import org.json.JSONArray
import org.json.JSONObject

@ReactModule(name = SparkleBannerManager.NAME)
internal class SparkleBannerManager(reactContext: ReactApplicationContext) :
  SimpleViewManager<SparkleAdView>(),
  SparkleBannerManagerInterface<SparkleAdView> {

  /**
   * The generated delegate routes props and the load command from React to the setters and load()
   * below.
   */
  private val delegate: ViewManagerDelegate<SparkleAdView> = SparkleBannerManagerDelegate(this)

  override fun getDelegate(): ViewManagerDelegate<SparkleAdView> = delegate

  override fun getName(): String {
    return NAME
  }

  override fun createViewInstance(context: ThemedReactContext): SparkleAdView {
    return SparkleAdView(context)
  }

  @ReactProp(name = "containerWidth")
  override fun setContainerWidth(
    view: SparkleAdView,
    containerWidth: Double
  ) {
    // Equal values return early so an unchanged width does not trigger a resize pass; a change
    // only marks layout, it never starts a new request.
    if (containerWidth == view.containerWidth) { return }
    view.containerWidth = containerWidth
    view.layoutChanged = true
  }

  @ReactProp(name = "containerHeight")
  override fun setContainerHeight(
    view: SparkleAdView,
    containerHeight: Double
  ) {
    // Same early return as width: only a real height change sets layoutChanged.
    if (containerHeight == view.containerHeight) { return }
    view.containerHeight = containerHeight
    view.layoutChanged = true
  }

  @ReactProp(name = "isTablet")
  override fun setIsTablet(view: SparkleAdView, isTablet: Boolean) {
    // A tablet flag change is treated as a layout change, so it resizes the shown ad rather than
    // requesting a new one.
    if (isTablet != view.isTablet) {
      view.isTablet = isTablet
      view.layoutChanged = true
    }
  }

  @ReactProp(name = "isVisible")
  override fun setIsVisible(view: SparkleAdView, adVisible: Boolean) {
    // hasRequestedAd is left as is, so becoming visible requests an ad only if none has been
    // requested since the last request-affecting change.
    if (adVisible != view.adVisible) {
      view.propsChanged = true
      view.adVisible = adVisible
    }
  }

  @ReactProp(name = "adUnitId")
  override fun setAdUnitId(view: SparkleAdView, adUnitId: String?) {
    // A null ID is ignored and the previous ID is kept; a new ID clears hasRequestedAd so the next
    // visible transaction loads again.
    if (adUnitId != null && adUnitId != view.adUnitId) {
      view.hasRequestedAd = false
      view.adUnitId = adUnitId
      view.propsChanged = true
    }
  }

  @ReactProp(name = "adSizes")
  override fun setAdSizes(view: SparkleAdView, adSizes: String?) {
    // The raw JSON string is compared, so re-sending identical text skips parsing and reloading.
    if (adSizes != view.adSizesRaw) {
      view.adSizesRaw = adSizes
      view.adSizes = parseAdSizes(adSizes)
      view.propsChanged = true
      view.hasRequestedAd = false
    }
  }

  @ReactProp(name = "requestOptions")
  override fun setRequestOptions(view: SparkleAdView, requestOptions: String?) {
    // Any change, including to null, forces a fresh request, because the options are read only
    // when the request is built.
    if (requestOptions != view.requestOptions) {
      view.requestOptions = requestOptions
      view.propsChanged = true
      view.hasRequestedAd = false
    }
  }

  override fun onAfterUpdateTransaction(view: SparkleAdView) {
    super.onAfterUpdateTransaction(view)
    // The request runs before the resize pass, so in a transaction that changes both, reResolve
    // works on whatever ad view is child 0 once the request step has finished.
    if (view.propsChanged) { requestAd(view) }
    view.propsChanged = false
    if (view.layoutChanged) { reResolve(view) }
    view.layoutChanged = false
  }

  /** Re-resolve the current ad's size against the container's new
   *  dimensions and re-apply via `setAdSizes` + resize-without-reload.
   *  Emits `topAdResized` if the resolved size actually changed. No-op
   *  when there is no ad type, no loaded `adView` or no resolved size. */
  private fun reResolve(container: SparkleAdView) {
    when (container.adType) {
      SparkleAdType.NONE -> return
      else -> {}
    }
    // Before any load, or while waiting for layout, there is no AdManagerAdView child, so the
    // resize is skipped.
    val adView = container.getChildAt(0) as? AdManagerAdView ?: return
    val size = resolvedSizeFor(container) ?: return
    val last = container.lastEmittedSize
    // If the size matches the last one emitted (for example 320x50 both times), nothing is
    // reapplied or emitted.
    if (last != null && last.width == size.width && last.height == size.height) return
    applyAdSize(container, adView, size)
    emitSized(container, "topAdResized", size)
  }

  /** Resolve the size for the current ad type and container dimensions.
   *  Used by both the initial `onAdLoaded` paint and the `reResolve`
   *  resize path. */
  private fun resolvedSizeFor(container: SparkleAdView): AdSize? =
    resolveSize(
      container.adType,
      container.containerWidth,
      container.containerHeight,
      container.isTablet,
    )

  /** Apply a resolved size to the loaded `AdManagerAdView` without
   *  destroying it. `setAdSizes` registers the new primary size;
   *  `measure` + `layout` resize the view tree in place. */
  private fun applyAdSize(
    container: SparkleAdView,
    adView: AdManagerAdView,
    size: AdSize,
  ) {
    // setAdSizes is skipped when the size is unchanged, so a relayout alone does not re-register
    // the size.
    if (adView.adSize != size) {
      adView.setAdSizes(size)
    }
    // The current left and top are kept, so the view grows or shrinks in place from its top-left
    // corner.
    val left = adView.left
    val top = adView.top
    // AdSize is in density-independent units; at a density of 2.0, a 320x50 size becomes 640x100
    // pixels.
    val widthPx = size.getWidthInPixels(container.context)
    val heightPx = size.getHeightInPixels(container.context)
    adView.measure(
      android.view.View.MeasureSpec.makeMeasureSpec(widthPx, android.view.View.MeasureSpec.EXACTLY),
      android.view.View.MeasureSpec.makeMeasureSpec(heightPx, android.view.View.MeasureSpec.EXACTLY),
    )
    adView.layout(left, top, left + widthPx, top + heightPx)
  }

  /** Emit `topAdLoaded` with the resolved width/height plus the
   *  `creative_id` and `line_item_id` response extras as `creativeId`
   *  and `lineItemId`. Missing extras are sent as empty strings. */
  private fun emitAdLoaded(
    container: SparkleAdView,
    adView: AdManagerAdView,
    size: AdSize,
  ) {
    // responseInfo may be null, and then both ids are sent as empty strings.
    val info = adView.responseInfo
    val extras = info?.responseExtras
    emitSized(container, "topAdLoaded", size) { map ->
      map.putString("creativeId", extras?.get("creative_id")?.toString() ?: "")
      map.putString("lineItemId", extras?.get("line_item_id")?.toString() ?: "")
    }
  }

  /** Build a `{width, height}` event payload, run the caller's extra-map
   *  hook, record the emitted dims on the container (so the next
   *  `reResolve` can diff), and send the event through. Shared by the
   *  load-time `topAdLoaded` path and the `topAdResized` path. */
  private fun emitSized(
    container: SparkleAdView,
    eventName: String,
    size: AdSize,
    extras: (WritableMap) -> Unit = {},
  ) {
    val payload = Arguments.createMap().apply {
      // Width and height are the AdSize dp values, not the pixel values used in applyAdSize.
      putDouble("width", size.width.toDouble())
      putDouble("height", size.height.toDouble())
      extras(this)
    }
    // Recorded before sending, so reResolve compares against this size even if the event is
    // dropped.
    container.lastEmittedSize = size
    sendEvent(container, eventName, payload)
  }

  /**
   * Unlike requestAd, this command ignores adVisible and hasRequestedAd and always attempts a new
   * load.
   */
  override fun load(view: SparkleAdView) {
    performRequest(view)
  }

  override fun onDropViewInstance(view: SparkleAdView) {
    // Destroying first stops the old ad view's listener from emitting events for this container
    // once it is dropped.
    destroyAdView(view)
    // Clearing these fields means a later use of this view starts with no request and zero
    // dimensions.
    view.hasRequestedAd = false
    view.containerWidth = 0.0
    view.containerHeight = 0.0
    view.isTablet = false
    view.layoutChanged = false
    super.onDropViewInstance(view)
  }

  private fun requestAd(view: SparkleAdView) {
    // Requests only once per change: hasRequestedAd stays true after performRequest until a setter
    // or a failure path clears it.
    if (view.adVisible && !view.hasRequestedAd) {
      performRequest(view)
    }
  }

  private fun performRequest(view: SparkleAdView) {
    // Without an ID or at least one size there is nothing to load, and any current ad is left
    // untouched.
    if (view.adUnitId == null || view.adSizes.isEmpty()) return
    // Runs before the layout wait, so the old ad is removed even when the new load is deferred.
    destroyAdView(view)

    // Without a ThemedReactContext the load is silently skipped.
    val ctx = view.context as? ThemedReactContext ?: return
    val activity = ctx.currentActivity

    // Wait for view layout dimensions before loading.
    if (view.width == 0 || view.height == 0) {
      // Guards against stacking several layout listeners when the request is retried before the
      // first layout.
      if (view.awaitingLayout) return
      view.awaitingLayout = true
      view.addOnLayoutChangeListener(object : android.view.View.OnLayoutChangeListener {
        override fun onLayoutChange(
          v: android.view.View, left: Int, top: Int, right: Int, bottom: Int,
          oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
        ) {
          // Zero-sized layouts are ignored; the listener removes itself and re-enters
          // performRequest once both sides are positive.
          if (right - left > 0 && bottom - top > 0) {
            view.removeOnLayoutChangeListener(this)
            view.awaitingLayout = false
            performRequest(view)
          }
        }
      })
      return
    }

    // The activity is preferred when present, with the React context as a fallback.
    val adView = if (activity != null) AdManagerAdView(activity) else AdManagerAdView(ctx)
    // All parsed sizes are offered, and the served creative's size arrives later via
    // adView.adSize.
    adView.setAdSizes(*view.adSizes.toTypedArray())
    adView.adUnitId = view.adUnitId!!

    // Keep focus out of the ad view's descendants.
    adView.descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS

    view.addView(adView)

    adView.setOnPaidEventListener { adValue ->
      val payload = Arguments.createMap().apply {
        // GMA returns valueMicros; convert to whole currency units.
        putDouble("value", adValue.valueMicros / 1_000_000.0)
        putInt("precision", adValue.precisionType)
        putString("currency", adValue.currencyCode)
      }
      sendEvent(view, "topPaid", payload)
    }

    adView.adListener = object : AdListener() {
      override fun onAdLoaded() {
        // A 1x1 no-ad placeholder is reported as a no-fill failure
        // instead of a loaded ad.
        val rawSize = adView.adSize ?: return
        // Stops before classifying, so a placeholder never becomes a loaded ad or updates
        // lastEmittedSize.
        if (isNoAdSize(rawSize)) {
          view.resetAdState()
          val params = Arguments.createMap().apply {
            putString("code", "no-fill")
            putString("message", "GAM returned the 1x1 no-ad placeholder")
          }
          sendEvent(view, "topAdFailedToLoad", params)
          return
        }
        // Classify the creative; fall back to the creative's own size
        // when no resolved size is available.
        view.adType = adTypeFor(rawSize, view.adUnitId)
        // resolvedSizeFor uses the adType just set, so the ad type must be assigned before this
        // call.
        val resolved = resolvedSizeFor(view) ?: rawSize
        applyAdSize(view, adView, resolved)
        emitAdLoaded(view, adView, resolved)
      }

      override fun onAdFailedToLoad(error: LoadAdError) {
        // Reports the error code mapped to a string, with the SDK message passed through
        // unchanged.
        view.resetAdState()
        val params = Arguments.createMap().apply {
          putString("code", mapErrorCode(error.code))
          putString("message", error.message)
        }
        sendEvent(view, "topAdFailedToLoad", params)
      }

      override fun onAdClicked() {
        sendEvent(view, "topAdClicked", null)
      }

      override fun onAdOpened() {
        sendEvent(view, "topAdOpened", null)
      }

      override fun onAdClosed() {
        sendEvent(view, "topAdClosed", null)
      }

      override fun onAdImpression() {
        sendEvent(view, "topAdImpression", null)
      }
    }

    // The request is built at load time, so the USP preference and request options are read fresh
    // for each load.
    adView.loadAd(buildAdRequest(view.context, view.requestOptions))
    // Set right after loadAd, before any callback, so repeated transactions do not start a second
    // load.
    view.hasRequestedAd = true
    sendEvent(view, "topAdRequested", null)
  }

  private fun parseAdSizes(jsonStr: String?): List<AdSize> {
    // Null or empty input yields no sizes, which makes performRequest return early.
    if (jsonStr.isNullOrEmpty()) return emptyList()
    // Malformed JSON, or entries missing an integer width or height, throw from org.json, e.g.
    // [{"width":320,"height":50}] gives one 320x50 size.
    val arr = JSONArray(jsonStr)
    val sizes = mutableListOf<AdSize>()
    for (i in 0 until arr.length()) {
      val obj = arr.getJSONObject(i)
      sizes.add(AdSize(obj.getInt("width"), obj.getInt("height")))
    }
    return sizes
  }

  private fun buildAdRequest(context: Context, requestOptionsJson: String?): AdManagerAdRequest {
    val builder = AdManagerAdRequest.Builder()
    // Network extras carry the stored IAB US Privacy string (when set) and
    // the non-personalized-ads flag and extras from the request options.
    val networkExtrasBundle = Bundle()
    // The stored US Privacy string is added to every request, even when no request options are
    // given.
    val prefs = SparkleModule.defaultPreferences(context)
    val uspString = prefs.getString(SparkleModule.USP_STRING_KEY, null)
    if (!uspString.isNullOrEmpty()) {
      networkExtrasBundle.putString("IABUSPrivacy_String", uspString)
    }
    if (!requestOptionsJson.isNullOrEmpty()) {
      val json = JSONObject(requestOptionsJson)
      // Only an explicit true adds npa = 1; missing or false adds nothing.
      if (json.optBoolean("requestNonPersonalizedAdsOnly", false)) {
        networkExtrasBundle.putString("npa", "1")
      }
      val extras = json.optJSONObject("networkExtras")
      if (extras != null) {
        val keys = extras.keys()
        while (keys.hasNext()) {
          val key = keys.next()
          networkExtrasBundle.putString(key, extras.getString(key))
        }
      }
      val keywords = json.optJSONArray("keywords")
      if (keywords != null) {
        for (i in 0 until keywords.length()) {
          builder.addKeyword(keywords.getString(i))
        }
      }
      val contentUrl = json.optString("contentUrl", "")
      if (contentUrl.isNotEmpty()) {
        builder.setContentUrl(contentUrl)
      }
      val publisherProvidedId = json.optString("publisherProvidedId", "")
      if (publisherProvidedId.isNotEmpty()) {
        builder.setPublisherProvidedId(publisherProvidedId)
      }
      val customTargeting = json.optJSONObject("customTargeting")
      if (customTargeting != null) {
        val targetingKeys = customTargeting.keys()
        while (targetingKeys.hasNext()) {
          val key = targetingKeys.next()
          // An array value becomes a list target and anything else its string form, e.g.
          // {"pos":["top","atf"],"age":30} gives pos=[top, atf] and age=30.
          when (val value = customTargeting.get(key)) {
            is JSONArray -> {
              val list = (0 until value.length()).map { value.getString(it) }
              builder.addCustomTargeting(key, list)
            }
            else -> builder.addCustomTargeting(key, value.toString())
          }
        }
      }
    }
    // The AdMob adapter bundle is attached only when at least one extra was set.
    if (!networkExtrasBundle.isEmpty) {
      builder.addNetworkExtrasBundle(AdMobAdapter::class.java, networkExtrasBundle)
    }
    return builder.build()
  }

  private fun destroyAdView(view: SparkleAdView) {
    val adView = view.getChildAt(0) as? AdManagerAdView
    if (adView != null) {
      // The old listener is replaced with an empty one first, so callbacks from the destroyed view
      // no longer send events for this container.
      adView.adListener = object : AdListener() {}
      adView.destroy()
      view.removeView(adView)
    }
    view.resetAdState()
  }

  /**
   * Unlisted SDK codes are reported as unknown.
   */
  private fun mapErrorCode(code: Int): String = when (code) {
    AdRequest.ERROR_CODE_INTERNAL_ERROR       -> "internal-error"
    AdRequest.ERROR_CODE_INVALID_REQUEST      -> "invalid-request"
    AdRequest.ERROR_CODE_NETWORK_ERROR        -> "network-error"
    AdRequest.ERROR_CODE_NO_FILL              -> "no-fill"
    ERROR_CODE_APP_ID_MISSING                 -> "app-id-missing"
    else                                      -> "unknown"
  }

  private fun sendEvent(view: SparkleAdView, eventName: String, payload: WritableMap?) {
    // Events are dropped without error when the context is not a ThemedReactContext or no
    // dispatcher exists for the view's tag.
    val reactContext = view.context as? ThemedReactContext ?: return
    val surfaceId = UIManagerHelper.getSurfaceId(view)
    val eventDispatcher = UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
      ?: return
    eventDispatcher.dispatchEvent(
      SparkleBannerEvent(surfaceId, view.id, eventName, payload)
    )
  }

  companion object {
    /**
     * Must match the component name the generated delegate and interface were built for.
     */
    const val NAME = "SparkleBanner"
    // Error code reported when the app id is missing.
    private const val ERROR_CODE_APP_ID_MISSING = 8
  }
}
