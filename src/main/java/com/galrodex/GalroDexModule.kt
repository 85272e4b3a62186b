/*
 * Bridges React Native JavaScript calls to the GalroDex analytics SDK singleton, reporting
 * failures back to JS as GalroDexError events rather than exceptions. configure must finish first:
 * it initializes the SDK on the main thread and sets isConfigured, which every tracking method
 * checks before touching the shared instance. Tracking calls turn the JS ReadableMap arguments
 * into SDK metadata objects and plain Java maps and lists, dropping values they cannot convert.
 * Video calls follow the order trackPlay, trackPause, then resetVideo, while page engagement runs
 * from startEngagement to stopEngagement.
 */
package com.galrodex

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.parsely.parselyandroid.ParselyAlreadyInitializedException
import com.parsely.parselyandroid.ParselyMetadata
import com.parsely.parselyandroid.GalroDex
import com.parsely.parselyandroid.ParselyVideoMetadata
import com.parsely.parselyandroid.SiteIdSource
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

class GalroDexModule(private val reactContext: ReactApplicationContext)
  : NativeGalroDexSpec(reactContext) {

  /**
   * Written on the main thread inside configure's posted block but read on whichever thread calls
   * the tracking methods, so volatile makes the update visible there.
   */
  @Volatile
  private var isConfigured = false

  override fun getName(): String = NAME

  override fun configure(siteId: String, flushInterval: Double, promise: Promise) {
    // SDK initialization is posted to the main looper, so the promise settles asynchronously after
    // this method returns.
    Handler(Looper.getMainLooper()).post {
      if (!reactContext.hasActiveReactInstance()) return@post
      // Non-positive intervals fall back to 30; positive ones are truncated, so 12.7 becomes 12.
      val interval = if (flushInterval > 0) flushInterval.toInt() else 30
      try {
        GalroDex.init(siteId, interval, reactApplicationContext)
        isConfigured = true
        promise.resolve(null)
      } catch (e: ParselyAlreadyInitializedException) {
        // An already initialized SDK counts as configured.
        isConfigured = true
        promise.resolve(null)
      } catch (e: Exception) {
        promise.reject("CONFIGURE_ERROR", e.message, e)
      }
    }
  }

  /**
   * Unconfigured calls emit a GalroDexError event and return instead of throwing, so JS gets
   * an error event rather than a failed call.
   */
  private fun requireConfigured(method: String): Boolean {
    if (!isConfigured) {
      emitError(method, "Parsely SDK not configured")
      return false
    }
    return true
  }

  /**
   * A null urlRef is sent as an empty string, and the page URL doubles as the metadata's canonical
   * URL.
   */
  override fun trackPageView(url: String, urlRef: String?, metadata: ReadableMap, extraData: ReadableMap?) {
    if (!requireConfigured("trackPageView")) return
    try {
      // toMap yields null when extraData is null or holds nothing convertible, so no empty map is
      // sent.
      GalroDex.sharedInstance().trackPageview(
        url,
        urlRef.orEmpty(),
        buildMetadata(metadata, url),
        toMap(extraData),
        SiteIdSource.Default,
      )
    } catch (e: Exception) {
      emitError("trackPageView", e.message ?: "Unknown error")
    }
  }

  override fun startEngagement(url: String, urlRef: String?) {
    if (!requireConfigured("startEngagement")) return
    try {
      GalroDex.sharedInstance().startEngagement(url, urlRef.orEmpty(), null, SiteIdSource.Default)
    } catch (e: Exception) {
      emitError("startEngagement", e.message ?: "Unknown error")
    }
  }

  override fun stopEngagement() {
    if (!requireConfigured("stopEngagement")) return
    try {
      GalroDex.sharedInstance().stopEngagement()
    } catch (e: Exception) {
      emitError("stopEngagement", e.message ?: "Unknown error")
    }
  }

  override fun trackPlay(
    videoId: String,
    urlRef: String?,
    url: String,
    duration: Double,
    metadata: ReadableMap,
    extraData: ReadableMap?,
  ) {
    if (!requireConfigured("trackPlay")) return
    try {
      GalroDex.sharedInstance().trackPlay(
        url,
        urlRef.orEmpty(),
        buildVideoMetadata(metadata, videoId, duration),
        toMap(extraData),
        SiteIdSource.Default,
      )
    } catch (e: Exception) {
      emitError("trackPlay", e.message ?: "Unknown error")
    }
  }

  override fun trackPause() {
    if (!requireConfigured("trackPause")) return
    try {
      GalroDex.sharedInstance().trackPause()
    } catch (e: Exception) {
      emitError("trackPause", e.message ?: "Unknown error")
    }
  }

  // url and videoId are not passed to the SDK.
  override fun resetVideo(videoId: String, url: String) {
    if (!requireConfigured("resetVideo")) return
    try {
      GalroDex.sharedInstance().resetVideo()
    } catch (e: Exception) {
      emitError("resetVideo", e.message ?: "Unknown error")
    }
  }

  private fun emitError(method: String, message: String) {
    // Without an active React instance the error is dropped, because there is no JS side to
    // receive it.
    if (!reactContext.hasActiveReactInstance()) return
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("GalroDexError", Arguments.createMap().apply {
        putString("method", method)
        putString("message", message)
      })
  }

  /**
   * Missing keys leave their fields null, and authors or tags with no string entries become null
   * lists rather than empty ones.
   */
  private fun buildMetadata(metadata: ReadableMap?, canonicalUrl: String): ParselyMetadata? {
    if (metadata == null) return null
    val authors = toStringList(metadata, "authors")
    val section = metadata.takeIf { it.hasKey("section") }?.getString("section")
    val keywords = toStringList(metadata, "tags")
    val image = metadata.takeIf { it.hasKey("imageUrl") }?.getString("imageUrl")
    val title = metadata.takeIf { it.hasKey("title") }?.getString("title")
    val pubDate = parsePubDate(metadata)
    return ParselyMetadata(authors, canonicalUrl, section, keywords, image, title, pubDate)
  }

  private fun buildVideoMetadata(
    metadata: ReadableMap?,
    videoId: String,
    durationSeconds: Double,
  ): ParselyVideoMetadata {
    // Unlike page metadata, missing authors and tags become empty lists here, and a null metadata
    // map still yields an object carrying only videoId and duration.
    return ParselyVideoMetadata(
      toStringList(metadata, "authors") ?: ArrayList(),
      videoId,
      metadata?.takeIf { it.hasKey("section") }?.getString("section"),
      toStringList(metadata, "tags") ?: ArrayList(),
      metadata?.takeIf { it.hasKey("imageUrl") }?.getString("imageUrl"),
      metadata?.takeIf { it.hasKey("title") }?.getString("title"),
      metadata?.let { parsePubDate(it) },
      durationSeconds.roundToInt(),
    )
  }

  private fun parsePubDate(metadata: ReadableMap): Calendar? {
    if (!metadata.hasKey("pubDate")) return null
    val dateString = metadata.getString("pubDate") ?: return null
    // A string that doesn't match pubDateFormatter's pattern yields null instead of failing the
    // whole tracking call.
    val date = runCatching { pubDateFormatter.parse(dateString) }.getOrNull() ?: return null
    return Calendar.getInstance().apply { time = date }
  }

  private fun toStringList(metadata: ReadableMap?, key: String): ArrayList<String>? {
    if (metadata == null || !metadata.hasKey(key)) return null
    val rnArray: ReadableArray = metadata.getArray(key) ?: return null
    val list = ArrayList<String>()
    for (i in 0 until rnArray.size()) {
      // Non-string elements are skipped, so [1, "a"] gives ["a"] and [1, 2] gives null.
      if (rnArray.getType(i) == ReadableType.String) {
        rnArray.getString(i)?.let { list.add(it) }
      }
    }
    return if (list.isEmpty()) null else list
  }

  private fun toMap(readableMap: ReadableMap?): HashMap<String, Any>? {
    if (readableMap == null) return null
    val map = HashMap<String, Any>()
    val iterator = readableMap.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      // Values convertValue can't represent, such as JS null or nested containers that end up
      // empty, are left out of the map.
      convertValue(readableMap, key)?.let { map[key] = it }
    }
    if (map.isEmpty()) return null
    return map
  }

  private fun convertValue(map: ReadableMap, key: String): Any? {
    return when (map.getType(key)) {
      ReadableType.String -> map.getString(key) ?: ""
      // JS numbers always arrive as Double, so an integer 3 is stored as 3.0.
      ReadableType.Number -> map.getDouble(key)
      ReadableType.Boolean -> map.getBoolean(key)
      // Recursion mirrors the nested JS structure; an empty nested map returns null and is dropped
      // by the caller.
      ReadableType.Map -> toMap(map.getMap(key))
      ReadableType.Array -> convertArray(map.getArray(key))
      else -> null
    }
  }

  private fun convertArray(readableArray: ReadableArray?): ArrayList<Any>? {
    if (readableArray == null) return null
    val list = ArrayList<Any>()
    for (i in 0 until readableArray.size()) {
      when (readableArray.getType(i)) {
        ReadableType.String -> list.add(readableArray.getString(i) ?: "")
        ReadableType.Number -> list.add(readableArray.getDouble(i))
        ReadableType.Boolean -> list.add(readableArray.getBoolean(i))
        // Empty or unconvertible nested containers are omitted instead of being added as nulls,
        // which shortens the list.
        ReadableType.Map -> toMap(readableArray.getMap(i))?.let { list.add(it) }
        ReadableType.Array -> convertArray(readableArray.getArray(i))?.let { list.add(it) }
        else -> Unit
      }
    }
    if (list.isEmpty()) return null
    return list
  }

  // Listener bookkeeping is a no-op; errors are sent through RCTDeviceEventEmitter.
  override fun addListener(eventName: String) {}
  override fun removeListeners(count: Double) {}

  companion object {
    /**
     * The same name is returned by getName and used by GalroDexPackage to look up and register the
     * module.
     */
    const val NAME = "GalroDex"
    // SimpleDateFormat defaults to the system timezone; pub dates are parsed as UTC.
    private val pubDateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }
  }
}
