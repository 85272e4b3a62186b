// Stand-in for React Native's ThemedReactContext: the context of the views of one surface; it shares the
// React instance (JS side, listeners, current activity) of its application context.
package com.facebook.react.uimanager;

import android.content.Context;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

public class ThemedReactContext extends ReactContext {
  private final ReactApplicationContext reactApplicationContext;
  private final int surfaceId;

  public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base, int surfaceId) {
    super(base);
    this.reactApplicationContext = reactApplicationContext;
    this.surfaceId = surfaceId;
  }

  @Override protected ReactContext root() { return reactApplicationContext; }

  public ReactApplicationContext getReactApplicationContext() { return reactApplicationContext; }

  public int getSurfaceId() { return surfaceId; }
}
