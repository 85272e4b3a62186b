// Stand-in for React Native's ViewManager: makes native views for JS and applies props and commands to them,
// through the manager's delegate or, without one, through its @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.Method;
import javax.annotation.Nullable;

public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public @Nullable ViewManagerDelegate<T> getDelegate() { return null; }

  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    return view;
  }

  public void updateProperties(T view, ReadableMap props) {
    ViewManagerDelegate<T> delegate = getDelegate();
    for (ReadableMapKeySetIterator it = props.keySetIterator(); it.hasNextKey(); ) {
      String name = it.nextKey();
      Object value;
      switch (props.getType(name)) {
        case Boolean: value = props.getBoolean(name); break;
        case Number: value = props.getDouble(name); break;
        case String: value = props.getString(name); break;
        case Map: value = props.getMap(name); break;
        case Array: value = props.getArray(name); break;
        default: value = null;
      }
      if (delegate != null) delegate.setProperty(view, name, value);
      else setReactProp(view, name, value);
    }
    onAfterUpdateTransaction(view);
  }

  private void setReactProp(T view, String name, @Nullable Object value) {
    for (Method m : getClass().getMethods()) {
      ReactProp prop = m.getAnnotation(ReactProp.class);
      if (prop == null || !prop.name().equals(name) || m.getParameterCount() != 2) continue;
      Class<?> type = m.getParameterTypes()[1];
      Object arg = value;
      if (type == boolean.class) arg = value != null && (Boolean) value;
      else if (type == double.class) arg = value == null ? Double.NaN : (Double) value;
      else if (type == float.class) arg = value == null ? Float.NaN : ((Double) value).floatValue();
      else if (type == int.class) arg = value == null ? 0 : ((Double) value).intValue();
      try {
        m.invoke(this, view, arg);
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException("Prop " + name + " of " + getName(), e);
      }
    }
  }

  public void receiveCommand(T view, String commandId, @Nullable ReadableArray args) {
    ViewManagerDelegate<T> delegate = getDelegate();
    if (delegate != null) delegate.receiveCommand(view, commandId, args);
  }

  protected void onAfterUpdateTransaction(T view) {}

  public void onDropViewInstance(T view) {}
}
