// Stand-in for React Native's bridge: told when the host activity's window gains or loses focus.
package com.facebook.react.bridge;

public interface WindowFocusChangeListener {
  void onWindowFocusChange(boolean hasFocus);
}
