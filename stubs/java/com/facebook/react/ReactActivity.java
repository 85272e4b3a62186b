// Stand-in for React Native's ReactActivity: an activity that hosts the app's main component through its delegate.
// There is no JS back handler, so back always goes to invokeDefaultOnBackPressed.
package com.facebook.react;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import javax.annotation.Nullable;

public abstract class ReactActivity extends AppCompatActivity {
  private final ReactActivityDelegate mDelegate;

  protected ReactActivity() { mDelegate = createReactActivityDelegate(); }

  protected @Nullable String getMainComponentName() { return null; }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  protected @Nullable ReactHost getReactHost() { return mDelegate.getReactHost(); }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    mDelegate.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mDelegate.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mDelegate.onDestroy();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    mDelegate.onWindowFocusChanged(hasFocus);
  }

  @Override
  public void onBackPressed() { invokeDefaultOnBackPressed(); }

  public void invokeDefaultOnBackPressed() { super.onBackPressed(); }
}
