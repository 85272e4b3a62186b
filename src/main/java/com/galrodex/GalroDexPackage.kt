/*
 * Registers GalroDexModule with React Native: getModule builds a module only when asked for
 * GalroDexModule.NAME, and the info provider describes that single module to the runtime.
 */
package com.galrodex

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.internal.featureflags.ReactNativeNewArchitectureFeatureFlags
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class GalroDexPackage : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return when (name) {
      GalroDexModule.NAME -> GalroDexModule(reactContext)
      else -> null
    }
  }

  /**
   * The last flag marks the module as a TurboModule only when the new-architecture feature flag
   * turns TurboModules on.
   */
  override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
    mapOf(
      GalroDexModule.NAME to ReactModuleInfo(
        GalroDexModule.NAME,
        GalroDexModule::class.java.name,
        false, // canOverrideExistingModule
        false, // needsEagerInit
        false, // isCxxModule
        ReactNativeNewArchitectureFeatureFlags.useTurboModules(),
      )
    )
  }
}
