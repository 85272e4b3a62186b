// Stand-in for React Native: base of the codegen'd view manager delegates; props it does not know are ignored.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReadableArray;
import javax.annotation.Nullable;

public abstract class BaseViewManagerDelegate<T extends View, U extends BaseViewManager<T, ? extends LayoutShadowNode>>
    implements ViewManagerDelegate<T> {
  protected final U mViewManager;

  public BaseViewManagerDelegate(U viewManager) { mViewManager = viewManager; }

  /**
   * This stub ignores every prop, whereas React Native's delegate applies common view props such
   * as opacity.
   */
  @Override public void setProperty(T view, String propName, @Nullable Object value) {}

  @Override public void receiveCommand(T view, String commandName, @Nullable ReadableArray args) {}
}
