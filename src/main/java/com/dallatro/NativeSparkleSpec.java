/*
 * Declares the JavaScript-facing contract of a React Native module registered under the name
 * Sparkle, and a concrete subclass must supply every abstract method. Methods that take a Promise
 * hand their result back asynchronously, while the others return nothing to the caller.
 */
package com.dallatro;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeSparkleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "Sparkle";

  public NativeSparkleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Overrides the base module's initialize and also marks it as callable from JavaScript, so one
   * implementation serves both callers.
   */
  @Override
  @ReactMethod
  public abstract void initialize();

  @ReactMethod
  public abstract void requestTrackingPermission(Promise promise);

  @ReactMethod
  public abstract void getAdvertisingInfo(Promise promise);

  @ReactMethod
  public abstract void setRequestConfiguration(String config);

  @ReactMethod
  public abstract void getLegacyConsent(Promise promise);

  @ReactMethod
  public abstract void updateLegacyConsent(ReadableMap consent);

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }
}
