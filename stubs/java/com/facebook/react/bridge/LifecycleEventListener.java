// Stand-in for React Native's bridge: host activity resume, pause and destroy notices.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
  void onHostResume();
  void onHostPause();
  void onHostDestroy();
}
