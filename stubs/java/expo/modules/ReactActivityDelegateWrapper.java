// Stand-in for Expo's ReactActivityDelegateWrapper: passes the activity's calls on to the wrapped delegate (no
// Expo activity listeners are linked).
package expo.modules;

import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactHost;
import javax.annotation.Nullable;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    // Calls not overridden here, such as back presses and new intents, run on this base delegate,
    // while Expo's wrapper passes them on too.
    super(activity, null);
    this.delegate = delegate;
  }

  @Override public @Nullable String getMainComponentName() { return delegate.getMainComponentName(); }

  @Override public @Nullable ReactHost getReactHost() { return delegate.getReactHost(); }

  @Override public void onCreate(@Nullable Bundle savedInstanceState) { delegate.onCreate(savedInstanceState); }

  @Override public void onResume() { delegate.onResume(); }

  @Override public void onPause() { delegate.onPause(); }

  @Override public void onDestroy() { delegate.onDestroy(); }

  @Override public void onWindowFocusChanged(boolean hasFocus) { delegate.onWindowFocusChanged(hasFocus); }
}
