// Stand-in for the Parse.ly analytics tracker, under the name the app's code uses (GalroDex).
// It sends nothing: it records each call it is sent, in order, and logs it under the tag "GalroDex".
package com.parsely.parselyandroid

import android.content.Context
import android.util.Log

interface GalroDex {
  fun trackPageview(url: String, urlRef: String, urlMetadata: ParselyMetadata?, extraData: Map<String, Any>?, siteIdSource: SiteIdSource)
  fun startEngagement(url: String, urlRef: String, extraData: Map<String, Any>?, siteIdSource: SiteIdSource)
  fun stopEngagement()
  fun trackPlay(url: String, urlRef: String, videoMetadata: ParselyVideoMetadata, extraData: Map<String, Any>?, siteIdSource: SiteIdSource)
  fun trackPause()
  fun resetVideo()

  /** One call the tracker was sent: its name and its arguments. */
  data class Sent(val method: String, val args: List<Any?>)

  companion object {
    private var instance: Recorder? = null

    // Context and flushInterval go unused here, while Parse.ly's tracker uses them to keep its
    // event queue and flush it on that interval.
    fun init(siteId: String, flushInterval: Int, context: Context) {
      if (instance != null) throw ParselyAlreadyInitializedException()
      instance = Recorder(siteId, flushInterval)
    }

    fun sharedInstance(): GalroDex = instance ?: throw IllegalStateException("GalroDex.init has not been called")
  }

  class Recorder(val siteId: String, val flushInterval: Int) : GalroDex {
    val sent = mutableListOf<Sent>()

    private fun record(method: String, vararg args: Any?) {
      sent.add(Sent(method, args.toList()))
      Log.i("GalroDex", "$method${args.toList()} site=$siteId")
    }

    override fun trackPageview(url: String, urlRef: String, urlMetadata: ParselyMetadata?, extraData: Map<String, Any>?, siteIdSource: SiteIdSource) =
      record("trackPageview", url, urlRef, urlMetadata, extraData)

    override fun startEngagement(url: String, urlRef: String, extraData: Map<String, Any>?, siteIdSource: SiteIdSource) =
      record("startEngagement", url, urlRef, extraData)

    override fun stopEngagement() = record("stopEngagement")

    override fun trackPlay(url: String, urlRef: String, videoMetadata: ParselyVideoMetadata, extraData: Map<String, Any>?, siteIdSource: SiteIdSource) =
      record("trackPlay", url, urlRef, videoMetadata, extraData)

    override fun trackPause() = record("trackPause")

    override fun resetVideo() = record("resetVideo")
  }
}
