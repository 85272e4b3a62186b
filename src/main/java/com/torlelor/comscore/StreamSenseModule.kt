/*
 * TurboModule registered as "StreamSense" that owns one StreamingAnalytics instance per module and
 * exports its event names to JavaScript as constants. Label maps are flattened to strings by
 * LabelsUtil and then read by key to fill the content or advertisement metadata builders, with the
 * full map also passed as custom labels. notify has an empty body.
 */
package com.torlelor.comscore

import com.comscore.streaming.AdvertisementMetadata
import com.comscore.streaming.ContentMetadata
import com.comscore.streaming.StreamingAnalytics
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap

class StreamSenseModule(reactContext: ReactApplicationContext) : NativeStreamSenseSpec(reactContext) {
  /**
   * Created with the module and shared by both metadata setters.
   */
  private val streamingAnalytics = StreamingAnalytics()

  /**
   * Each key maps to itself, so JavaScript can pass these strings back to notify as event names.
   */
  override fun getTypedExportedConstants(): Map<String, Any> {
    return mapOf(
      NEW_PLAYBACK_SESSION to NEW_PLAYBACK_SESSION,
      PLAY to PLAY,
      BUFFER_START to BUFFER_START,
      BUFFER_STOP to BUFFER_STOP,
      PAUSE to PAUSE,
      END to END,
      AD_PLAY to AD_PLAY,
      AD_PAUSE to AD_PAUSE,
      AD_END to AD_END,
      SEEK_START to SEEK_START,
      SET_POSITION to SET_POSITION,
      RESUME to RESUME,
    )
  }

  override fun notify(eventName: String, position: Double, labels: ReadableMap) {
  }

  private fun setContentMetadata(set: ReadableMap) {
    val map = LabelsUtil.toStringMap(set)

    // Missing keys pass null to the string setters, and the type label ns_st_ty decides both the
    // media type and the audio classification.
    val metadata = ContentMetadata.Builder()
      .mediaType(getContentType(map["ns_st_ty"]))
      .uniqueId(map["ns_st_ci"])
      .length(getLength(map["ns_st_cl"]))
      .publisherName(map["ns_st_pu"])
      .programTitle(map["ns_st_ep"])
      .classifyAsAudioStream(isContentAudio(map["ns_st_ty"]))
      .clipUrl(map["ns_st_cu"])
      .dictionaryClassificationC3(map["c3"])
      .dictionaryClassificationC4(map["c4"])
      .dictionaryClassificationC6(map["c6"])
      .customLabels(map)
      .build()

    streamingAnalytics.setMetadata(metadata)
  }

  private fun setAdvertisementMetadata(set: ReadableMap) {
    // Only the ID, length and type labels feed named fields here, and every label still goes in as
    // a custom label.
    val map = LabelsUtil.toStringMap(set)
    val metadata = AdvertisementMetadata.Builder()
      .mediaType(211)
      .uniqueId(map["ns_st_ci"])
      .length(getLength(map["ns_st_cl"]))
      .classifyAsAudioStream(isAdAudio(map["ns_st_ty"]))
      .customLabels(map)
      .build()

    streamingAnalytics.setMetadata(metadata)
  }

  companion object {
    const val NAME = "StreamSense"
    const val NEW_PLAYBACK_SESSION = "NEW_PLAYBACK_SESSION"
    const val PLAY = "PLAY"
    const val BUFFER_START = "BUFFER_START"
    const val BUFFER_STOP = "BUFFER_STOP"
    const val PAUSE = "PAUSE"
    const val END = "END"
    const val AD_PLAY = "AD_PLAY"
    const val AD_PAUSE = "AD_PAUSE"
    const val AD_END = "AD_END"
    const val SEEK_START = "SEEK_START"
    const val SET_POSITION = "SET_POSITION"
    const val RESUME = "RESUME"

    /* Media type code: 113 for live content, 111 otherwise */
    private fun getContentType(type: String?): Int {
      // Any other value, including null, falls through to 111.
      return when (type) {
        "live-radio", "live-tv" -> 113
        else -> 111
      }
    }

    /**
     * "120.7" becomes 120, while null or non-numeric text gives 0.
     */
    private fun getLength(contentLength: String?): Long {
      return contentLength?.toDoubleOrNull()?.toLong() ?: 0
    }

    private fun isContentAudio(classificationType: String?): Boolean {
      return classificationType == "live-audio" || classificationType == "aod"
    }

    private fun isAdAudio(classificationType: String?): Boolean {
      return classificationType == "aa00"
    }
  }
}
