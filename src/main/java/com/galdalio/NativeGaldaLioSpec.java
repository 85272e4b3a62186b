/*
 * Abstract React Native module contract registered as RNGaldaLio, declaring the methods JavaScript
 * can call; a subclass supplies the behaviour. checkConnectionState answers through a Promise,
 * while the other methods return nothing. addListener and removeListeners are the event-emitter
 * bookkeeping pair.
 */
package com.galdalio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

abstract public class NativeGaldaLioSpec extends ReactContextBaseJavaModule implements com.facebook.react.turbomodule.core.interfaces.TurboModule {
  public static final String NAME = "RNGaldaLio";

  public NativeGaldaLioSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void addListener(String eventName);

  @ReactMethod
  public abstract void checkConnectionState(Promise promise);

  @ReactMethod
  public abstract void pushListView(String content, ReadableArray data);

  /**
   * Arrives as a double because JavaScript numbers cross the bridge as doubles, even for a count.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @ReactMethod
  public abstract void startPlayback(ReadableMap trackInfo);

  @ReactMethod
  public abstract void updateMetaInformation(ReadableMap meta);

  @ReactMethod
  public abstract void updateTabData(String tab, ReadableArray shows);
}
