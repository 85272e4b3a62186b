/*
 * Offers one lazily created TurboModule. getModule builds a LotameModule only when asked for
 * exactly LotameModule.NAME, and the provider lists that same name. Any other name gives null, so
 * the two must stay in step.
 */
package com.torlelor.lotame

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class LotamePackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return when (name) {
      // Each matching call builds a new module instance; nothing is cached here.
      LotameModule.NAME -> LotameModule(reactContext)
      else -> null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      mapOf(
        LotameModule.NAME to ReactModuleInfo(
          LotameModule.NAME,
          LotameModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          true, // isTurboModule
        )
      )
    }
  }
}
