// Stand-in for React Native's ReactContext: the Android context of a running React instance. The JS side is
// whatever receiver the host hands to initializeWithInstance; JS module calls and events go to it by name.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;
import java.util.function.Function;
import javax.annotation.Nullable;

public class ReactContext extends ContextWrapper {
  private final Set<LifecycleEventListener> lifecycleListeners = new CopyOnWriteArraySet<>();
  private final Set<WindowFocusChangeListener> focusListeners = new CopyOnWriteArraySet<>();
  private @Nullable WeakReference<Activity> currentActivity;
  private @Nullable BiConsumer<String, Object[]> javaScript;
  private @Nullable Function<String, NativeModule> modules;

  public ReactContext(Context base) { super(base); }

  /** The context whose state this one shares (itself, or the application context of a themed one). */
  protected ReactContext root() { return this; }

  public void initializeWithInstance(BiConsumer<String, Object[]> javaScript, Function<String, NativeModule> modules) {
    this.javaScript = javaScript;
    this.modules = modules;
  }

  public boolean hasActiveReactInstance() { return root().javaScript != null; }

  public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
    BiConsumer<String, Object[]> js = root().javaScript;
    if (js == null) throw new IllegalStateException("No active React instance for " + type.getSimpleName());
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
      if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
      js.accept(type.getSimpleName() + "." + method.getName(), args == null ? new Object[0] : args);
      return null;
    }));
  }

  public @Nullable NativeModule getNativeModule(String name) {
    Function<String, NativeModule> m = root().modules;
    return m == null ? null : m.apply(name);
  }

  public @Nullable Activity getCurrentActivity() {
    WeakReference<Activity> a = root().currentActivity;
    return a == null ? null : a.get();
  }

  /**
   * A listener added while the host is already resumed is not told of that resume here, whereas
   * React Native calls its onHostResume on the UI thread when it is added in the resumed state.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) { root().lifecycleListeners.add(listener); }

  public void removeLifecycleEventListener(LifecycleEventListener listener) { root().lifecycleListeners.remove(listener); }

  public void addWindowFocusChangeListener(WindowFocusChangeListener listener) { root().focusListeners.add(listener); }

  public void onHostResume(@Nullable Activity activity) {
    currentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener l : lifecycleListeners) l.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener l : lifecycleListeners) l.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener l : lifecycleListeners) l.onHostDestroy();
    currentActivity = null;
  }

  public void onWindowFocusChange(boolean hasFocus) {
    for (WindowFocusChangeListener l : focusListeners) l.onWindowFocusChange(hasFocus);
  }
}
