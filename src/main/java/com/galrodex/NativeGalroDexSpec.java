/*
 * Declares the abstract bridge contract for a React Native module registered as GalroDex, and
 * leaves each method's behavior to a subclass. Only configure reports back, through its Promise,
 * while every other call returns nothing to JavaScript. Parameters marked Nullable may arrive as
 * null from JavaScript, so implementations must accept that.
 */
package com.galrodex;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeGalroDexSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "GalroDex";

  public NativeGalroDexSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public abstract void configure(String siteId, double flushInterval, Promise promise);

  @ReactMethod
  public abstract void trackPageView(String url, @Nullable String urlRef, ReadableMap metadata, @Nullable ReadableMap options);

  @ReactMethod
  public abstract void startEngagement(String url, @Nullable String urlRef);

  @ReactMethod
  public abstract void stopEngagement();

  /**
   * duration is a double because JavaScript numbers cross the bridge as doubles, as with
   * flushInterval and count.
   */
  @ReactMethod
  public abstract void trackPlay(String videoId, @Nullable String urlRef, String url, double duration, ReadableMap metadata, @Nullable ReadableMap options);

  @ReactMethod
  public abstract void trackPause();

  @ReactMethod
  public abstract void resetVideo(String videoId, String url);

  /**
   * Takes the event name that JavaScript passes when it subscribes, and pairs with removeListeners
   * below.
   */
  @ReactMethod
  public abstract void addListener(String eventName);

  /**
   * The count arrives as a JavaScript number, so an implementation may need to convert it to an
   * integer.
   */
  @ReactMethod
  public abstract void removeListeners(double count);

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }
}
