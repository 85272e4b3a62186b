// Stand-in for React Native's bridge: a native module as the host sees it.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
  void initialize();
  void invalidate();
}
