// Stand-in for React Native's ReactActivityDelegate: loads the main component into the activity and passes the
// activity's lifecycle and focus on to the React host.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import javax.annotation.Nullable;

public class ReactActivityDelegate {
  private final @Nullable Activity mActivity;
  private final @Nullable String mMainComponentName;

  public ReactActivityDelegate(@Nullable ReactActivity activity, @Nullable String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected @Nullable Bundle getLaunchOptions() { return null; }

  protected @Nullable Bundle composeLaunchOptions() { return getLaunchOptions(); }

  public @Nullable String getMainComponentName() { return mMainComponentName; }

  protected Activity getPlainActivity() { return mActivity; }

  public @Nullable ReactHost getReactHost() {
    return ((ReactApplication) getPlainActivity().getApplication()).getReactHost();
  }

  public void onCreate(@Nullable Bundle savedInstanceState) {
    String name = getMainComponentName();
    if (name != null) loadApp(name);
  }

  protected void loadApp(String appKey) {
    ReactRootView rootView = new ReactRootView(getPlainActivity());
    rootView.startReactApplication(getReactHost(), appKey, composeLaunchOptions());
    getPlainActivity().setContentView(rootView);
  }

  public void onResume() { getReactHost().onHostResume(getPlainActivity()); }

  public void onPause() { getReactHost().onHostPause(getPlainActivity()); }

  public void onDestroy() { getReactHost().onHostDestroy(getPlainActivity()); }

  public void onWindowFocusChanged(boolean hasFocus) { getReactHost().onWindowFocusChange(hasFocus); }
}
