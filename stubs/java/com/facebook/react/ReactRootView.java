// Stand-in for React Native's ReactRootView: the view the app's main component renders into (nothing is rendered
// here); it keeps the component name and the initial properties it was started with.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import javax.annotation.Nullable;

public class ReactRootView extends FrameLayout {
  private @Nullable String jsModuleName;
  private @Nullable Bundle appProperties;

  public ReactRootView(Context context) { super(context); }

  /**
   * Takes a ReactHost, not React Native's ReactInstanceManager, and only starts it.
   */
  public void startReactApplication(ReactHost host, String moduleName, @Nullable Bundle initialProperties) {
    jsModuleName = moduleName;
    appProperties = initialProperties;
    host.start();
  }

  public @Nullable String getJSModuleName() { return jsModuleName; }

  public @Nullable Bundle getAppProperties() { return appProperties; }
}
