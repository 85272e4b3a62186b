/*
 * Abstract React Native module contract exposed as Lotame, declaring the calls JavaScript can
 * make; a subclass implements them. Behaviour data is added one type and value pair at a time and
 * sent by a separate call. Audience data comes back through a Promise, and the other methods
 * return nothing.
 */
package com.torlelor.lotame;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

abstract public class NativeLotameSpec extends ReactContextBaseJavaModule implements com.facebook.react.turbomodule.core.interfaces.TurboModule {
  public static final String NAME = "Lotame";

  public NativeLotameSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addBehaviorData(String type, String value);

  @ReactMethod
  public abstract void getAudienceData(Promise promise);

  @ReactMethod
  public abstract void initializeClient();

  @ReactMethod
  public abstract void initializeNetwork();

  @ReactMethod
  public abstract void sendBehaviorData();
}
