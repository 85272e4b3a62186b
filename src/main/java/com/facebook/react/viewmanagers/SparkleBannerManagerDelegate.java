/*
 * Routes props and commands sent from JavaScript for a banner view to the typed methods of a
 * manager implementing SparkleBannerManagerInterface. Each known prop name is matched as a string,
 * and its value is cast to the setter's type, with a fixed default for null. Unknown props fall
 * back to the base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.BaseViewManager;
import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.LayoutShadowNode;

public class SparkleBannerManagerDelegate<
        T extends View,
        U extends BaseViewManager<T, ? extends LayoutShadowNode> & SparkleBannerManagerInterface<T>>
    extends BaseViewManagerDelegate<T, U> {
  public SparkleBannerManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "adUnitId":
          // A null value is passed on as null, so the manager sees the prop cleared.
          mViewManager.setAdUnitId(view, value == null ? null : (String) value);
        break;
      case "adSizes":
          mViewManager.setAdSizes(view, value == null ? null : (String) value);
        break;
      case "isTablet":
          // Null maps to false here but to true for isVisible, so a cleared isVisible reads as
          // visible.
          mViewManager.setIsTablet(view, value == null ? false : (Boolean) value);
        break;
      case "isVisible":
          mViewManager.setIsVisible(view, value == null ? true : (Boolean) value);
        break;
      case "containerHeight":
          // Numbers arrive boxed as Double; null becomes Double.NaN rather than zero.
          mViewManager.setContainerHeight(view, value == null ? Double.NaN : (double) ((Double) value));
        break;
      case "containerWidth":
          mViewManager.setContainerWidth(view, value == null ? Double.NaN : (double) ((Double) value));
        break;
      case "requestOptions":
          mViewManager.setRequestOptions(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }

  @Override
  public void receiveCommand(
      T view, String commandName, @Nullable ReadableArray args) {
    // Only "load" is handled. Any other command is ignored without reaching the base delegate.
    switch (commandName) {
      case "load":
          mViewManager.load(view);
        break;
    }
  }
}
