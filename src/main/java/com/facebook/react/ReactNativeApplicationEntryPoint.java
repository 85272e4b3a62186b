/*
 * One static step that hands all of the loading to DefaultNewArchitectureEntryPoint.load, using
 * its default settings.
 */
package com.facebook.react;

import android.content.Context;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;

/**
 * Loads React Native for the app. The app runs on the new architecture, so that is switched on here.
 */
public class ReactNativeApplicationEntryPoint {
  public static void loadReactNative(Context context) {
    DefaultNewArchitectureEntryPoint.load();
  }
}
