/*
 * Registers the ComScore and StreamSense modules with React Native: getModule builds a module for
 * a requested name, and the info provider lists both as lazily created TurboModules.
 */
package com.torlelor.comscore

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ComscorePackage : BaseReactPackage() {
  /**
   * Each call constructs a new instance, and any name other than the two NAME constants yields
   * null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return when (name) {
      ComscoreModule.NAME -> ComscoreModule(reactContext)
      StreamSenseModule.NAME -> StreamSenseModule(reactContext)

      else -> null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    // Keys here must match the names handled in getModule, or a listed module cannot be built.
    return ReactModuleInfoProvider {
      mapOf(
        ComscoreModule.NAME to ReactModuleInfo(
          ComscoreModule.NAME,
          ComscoreModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          true, // isTurboModule
        ),
        StreamSenseModule.NAME to ReactModuleInfo(
          StreamSenseModule.NAME,
          StreamSenseModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          true, // isTurboModule
        )
      )
    }
  }
}
