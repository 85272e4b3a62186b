// Stand-in for React Native: switches the new architecture on (no native libraries to load here).
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  @JvmStatic
  var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  var turboModulesEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    fabricEnabled = true
    turboModulesEnabled = true
  }
}
