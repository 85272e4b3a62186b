// Stand-in for Expo's ReactNativeHostWrapper: wraps the app's ReactNativeHost (no Expo packages are added here)
// and makes the app's one ReactHost.
package expo.modules;

import android.app.Application;
import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import java.util.List;

public class ReactNativeHostWrapper extends ReactNativeHost {
  private static ReactHost reactHost;
  private final ReactNativeHost host;

  /**
   * Methods not overridden, such as getJSBundleFile, take ReactNativeHost's defaults rather than
   * the wrapped host's, unlike Expo's wrapper.
   */
  public ReactNativeHostWrapper(Application application, ReactNativeHost host) {
    super(application);
    this.host = host;
  }

  @Override public List<ReactPackage> getPackages() { return host.getPackages(); }

  @Override public String getJSMainModuleName() { return host.getJSMainModuleName(); }

  @Override public boolean getUseDeveloperSupport() { return host.getUseDeveloperSupport(); }

  /** The same ReactHost for as long as the ReactNativeHost is the same. */
  public static synchronized ReactHost createReactHost(Context context, ReactNativeHost reactNativeHost) {
    if (reactHost == null || reactHost.getReactNativeHost() != reactNativeHost) {
      reactHost = new ReactHost(context, reactNativeHost);
    }
    return reactHost;
  }
}
