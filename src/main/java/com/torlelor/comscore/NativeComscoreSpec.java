/*
 * Abstract React Native module contract exposed to JavaScript as ComScore. Its single method takes
 * a view event's parameters as a ReadableMap, and a subclass provides the implementation.
 */
package com.torlelor.comscore;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

abstract public class NativeComscoreSpec extends ReactContextBaseJavaModule implements com.facebook.react.turbomodule.core.interfaces.TurboModule {
  public static final String NAME = "ComScore";

  public NativeComscoreSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  /**
   * Returns nothing, so JavaScript callers get no result or error back.
   */
  @ReactMethod
  public abstract void logComScoreViewEvent(ReadableMap params);
}
