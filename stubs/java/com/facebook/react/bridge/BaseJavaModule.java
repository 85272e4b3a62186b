// Stand-in for React Native's bridge: base of the Java native modules.
package com.facebook.react.bridge;

import java.util.Map;
import javax.annotation.Nullable;

public abstract class BaseJavaModule implements NativeModule {
  /** Set by the host before initialize; codegen'd specs emit their events through it. */
  protected @Nullable CxxCallbackImpl mEventEmitterCallback;

  public void setEventEmitterCallback(CxxCallbackImpl callback) { mEventEmitterCallback = callback; }

  public @Nullable Map<String, Object> getConstants() { return null; }

  @Override public void initialize() {}

  @Override public void invalidate() {}

  /** Deprecated hook; the host calls invalidate instead. */
  public void onCatalystInstanceDestroy() {}
}
