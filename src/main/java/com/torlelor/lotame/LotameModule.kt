/*
 * Wraps two Lotame CrowdControl instances for React Native: a client instance that collects and
 * sends behavior data, and a network instance that fetches audience JSON. Each must be initialized
 * before use, and calls made earlier are ignored or rejected. Audience fetches run on a single
 * background thread and settle the JavaScript promise.
 */
package com.torlelor.lotame

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.lotame.android.CrowdControl
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class LotameModule(reactContext: ReactApplicationContext) : NativeLotameSpec(reactContext) {
  /**
   * One worker thread runs audience fetches in order, off the calling thread.
   */
  private val executor: ExecutorService = Executors.newSingleThreadExecutor()
  private var ccClient: CrowdControl? = null
  private var ccNetwork: CrowdControl? = null

  override fun initializeClient() {
    // Repeated calls keep the first instance.
    if (ccClient == null) {
      ccClient = CrowdControl(
        reactApplicationContext,
        CLIENT_ID,
        CrowdControl.Protocol.HTTPS,
      )
    }
  }

  override fun initializeNetwork() {
    if (ccNetwork == null) {
      ccNetwork = CrowdControl(
        reactApplicationContext,
        NETWORK_ID,
        CrowdControl.Protocol.HTTPS,
      )
    }
  }

  override fun invalidate() {
    executor.shutdown()
  }

  override fun addBehaviorData(type: String, data: String) {
    // Does nothing until initializeClient has run.
    val cc = ccClient ?: return
    cc.add(type, data)
  }

  override fun sendBehaviorData() {
    val cc = ccClient ?: return
    cc.bcpAsync()
  }

  override fun getAudienceData(promise: Promise) {
    if (ccNetwork == null) {
      promise.reject(E_GET_AUDIENCE_ERROR, "Lotame is not initialized - Android")
      return
    }

    executor.execute {
      try {
        val cc = ccNetwork!!
        // Blocks the worker for up to TIMEOUT_MILLIS, which is 5000 ms.
        val audienceJSON = cc.getAudienceJSON(TIMEOUT_MILLIS.toLong(), TimeUnit.MILLISECONDS)

        // Null and empty responses both reject the promise.
        if (audienceJSON.isNullOrEmpty()) {
          promise.reject(E_GET_AUDIENCE_ERROR, "audienceJSON is empty")
          return@execute
        }
        promise.resolve(audienceJSON)
      } catch (e: Exception) {
        promise.reject(E_GET_AUDIENCE_ERROR, e)
      }
    }
  }

  companion object {
    const val NAME = "Lotame"

    private const val E_GET_AUDIENCE_ERROR = "E_GET_AUDIENCE_ERROR"
    private const val TIMEOUT_MILLIS = 5 * 1000

    private const val CLIENT_ID = 12365
    private const val NETWORK_ID = 12097
  }
}
