// Stand-in for Expo's ApplicationLifecycleDispatcher: passes application events to the Expo packages' listeners;
// the app links no Expo package with such listeners, so there is no one to tell.
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

public class ApplicationLifecycleDispatcher {
  public static void onApplicationCreate(Application application) {}

  public static void onConfigurationChanged(Application application, Configuration newConfig) {}
}
