/*
 * TurboModule registered as "ComScore"; logComScoreViewEvent accepts an event map from JavaScript,
 * and its body is empty.
 */
package com.torlelor.comscore

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap

class ComscoreModule(reactContext: ReactApplicationContext) : NativeComscoreSpec(reactContext) {
  override fun logComScoreViewEvent(event: ReadableMap) {
  }

  companion object {
    const val NAME = "ComScore"
  }
}
