// Stand-in for React Native's ReactNativeHost: tells the host which packages and JS entry the app has.
package com.facebook.react;

import android.app.Application;
import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;

  protected ReactNativeHost(Application application) { this.application = application; }

  public Application getApplication() { return application; }

  public abstract List<ReactPackage> getPackages();

  public String getJSMainModuleName() { return "index.android"; }

  public abstract boolean getUseDeveloperSupport();
}
