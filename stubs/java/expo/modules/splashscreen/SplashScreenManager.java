// Stand-in for expo-splash-screen's SplashScreenManager: the splash screen (art and theme) is not part of this
// project, so registering an activity shows none.
package expo.modules.splashscreen;

import android.app.Activity;

public class SplashScreenManager {
  public static void registerOnActivity(Activity activity) {}
}
