// Stand-in for React Native's bridge: a native module that holds its ReactApplicationContext.
package com.facebook.react.bridge;

import android.app.Activity;
import javax.annotation.Nullable;

public abstract class ReactContextBaseJavaModule extends BaseJavaModule {
  private final ReactApplicationContext reactApplicationContext;

  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) { reactApplicationContext = reactContext; }

  protected final ReactApplicationContext getReactApplicationContext() { return reactApplicationContext; }

  protected @Nullable final Activity getCurrentActivity() { return reactApplicationContext.getCurrentActivity(); }
}
