/*
 * Registers one native module and one view manager with React Native. getModule builds the module
 * only for its own NAME, and getReactModuleInfoProvider describes that same NAME as a lazily
 * created TurboModule, so the two must keep using the same string. createViewManagers adds the
 * banner view manager, built with the same context the module gets.
 */
package com.dallatro

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class SparklePackage : BaseReactPackage() {
  /**
   * Only the Sparkle module is made here; any other name yields null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return when (name) {
      SparkleModule.NAME -> SparkleModule(reactContext)
      else -> null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      // The map key and the first two info fields all use NAME, so the module's registered name
      // and the class name reported for it are the same string.
      mapOf(
        SparkleModule.NAME to ReactModuleInfo(
          SparkleModule.NAME,
          SparkleModule.NAME,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          true, // isTurboModule
        )
      )
    }
  }

  /**
   * A new banner manager is built on each call.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
    listOf(SparkleBannerManager(reactContext))
}
