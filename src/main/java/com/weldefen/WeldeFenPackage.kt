/*
 * Registers WeldeFenModule with React Native. getModule builds a new module for its name, and the
 * info provider describes it as a TurboModule with constants that is not initialised eagerly.
 */
package com.weldefen

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Provides WeldeFenModule alone; any other name gets null.
 */
class WeldeFenPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == WeldeFenModule.NAME) WeldeFenModule(reactContext) else null

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      val moduleInfos: MutableMap<String, ReactModuleInfo> = HashMap()
      // The key and name here must equal the name getModule checks, or the module would be listed
      // but never created.
      moduleInfos[WeldeFenModule.NAME] =
        ReactModuleInfo(
          WeldeFenModule.NAME,
          WeldeFenModule.NAME,
          false,  // canOverrideExistingModule
          false,  // needsEagerInit
          true,   // hasConstants
          false,  // isCxxModule
          true    // isTurboModule
        )
      moduleInfos
    }
}
