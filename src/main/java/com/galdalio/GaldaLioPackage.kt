/*
 * Offers one lazily created TurboModule to React Native. getModule builds a new GaldaLioModule
 * only for its exact NAME, and the info provider describes that same name. The two must agree, or
 * the module can be listed but never built.
 */
package com.galdalio

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class GaldaLioPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return when (name) {
      // Any other name gives null, meaning this package has no such module.
      GaldaLioModule.NAME -> GaldaLioModule(reactContext)
      else -> null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      mapOf(
        GaldaLioModule.NAME to ReactModuleInfo(
          GaldaLioModule.NAME,
          GaldaLioModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          true, // isTurboModule
        )
      )
    }
  }
}
