/*
 * Android side of the RNGaldaLio module spec. The playback, list, tab and metadata calls are
 * accepted and ignored, the connection check always reports false, and the event listener hooks do
 * nothing.
 */
package com.galdalio

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap

class GaldaLioModule(reactContext: ReactApplicationContext) :
  NativeGaldaLioSpec(reactContext) {

  override fun getName(): String = NAME

  override fun startPlayback(item: ReadableMap) {
    // Not implemented on Android
  }

  override fun pushListView(title: String, sections: ReadableArray) {
    // Not implemented on Android
  }

  override fun updateTabData(tab: String, sections: ReadableArray) {
    // Not implemented on Android
  }

  override fun updateMetaInformation(item: ReadableMap) {
    // Not implemented on Android
  }

  /**
   * Resolves with false on every call, so JS callers always see no connection on Android.
   */
  override fun checkConnectionState(promise: Promise) {
    promise.resolve(false)
  }

  @Suppress("unused")
  override fun addListener(eventName: String) {
    // Intentionally empty
  }

  @Suppress("DEPRECATION")
  override fun removeListeners(count: Double) {
    // Intentionally empty
  }

  companion object {
    const val NAME = "RNGaldaLio"
  }
}
