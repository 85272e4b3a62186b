/*
 * Declares one setter for each prop SparkleBannerManagerDelegate recognizes, plus the load
 * command. String props may be null, while boolean and double props always receive a value because
 * the delegate substitutes defaults.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.ViewManagerWithGeneratedInterface;

public interface SparkleBannerManagerInterface<T extends View> extends ViewManagerWithGeneratedInterface {
  void load(T view);
  void setAdUnitId(T view, @Nullable String value);
  void setAdSizes(T view, @Nullable String value);
  void setIsTablet(T view, boolean value);
  void setIsVisible(T view, boolean value);
  void setContainerHeight(T view, double value);
  void setContainerWidth(T view, double value);
  void setRequestOptions(T view, @Nullable String value);
}
