// Stand-in for React Native: new-architecture feature flags, on once the new architecture is loaded.
package com.facebook.react.internal.featureflags;

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

public class ReactNativeNewArchitectureFeatureFlags {
  public static boolean useTurboModules() { return DefaultNewArchitectureEntryPoint.getTurboModulesEnabled(); }
}
