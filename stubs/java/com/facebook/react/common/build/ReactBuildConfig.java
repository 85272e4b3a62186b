// Stand-in for React Native: the build flags of the React Native library (a release build).
package com.facebook.react.common.build;

public class ReactBuildConfig {
  /**
   * DEBUG is fixed to false here, whereas React Native takes it from its own build config.
   */
  public static final boolean DEBUG = false;
  public static final boolean IS_INTERNAL_BUILD = false;
}
