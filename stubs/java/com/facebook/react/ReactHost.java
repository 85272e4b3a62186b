// Stand-in for React Native's ReactHost: runs one React instance for the app. There is no JS engine: the "JS side"
// is a receiver of JS module calls and events (setJSReceiver), and native modules are made, as the bridge makes
// them, from the ReactNativeHost's packages (getModule and module infos, else createNativeModules).
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.CxxCallbackImpl;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import javax.annotation.Nullable;

/**
 * A concrete class here, whose start returns the context at once, while React Native's ReactHost
 * is an interface whose start returns a task.
 */
public class ReactHost {
  private final Context context;
  private final ReactNativeHost reactNativeHost;
  private final Map<String, NativeModule> modules = new HashMap<>();
  private @Nullable ReactApplicationContext currentReactContext;
  private @Nullable List<ReactPackage> packages;
  private BiConsumer<String, Object[]> jsReceiver = (name, args) -> {};

  public ReactHost(Context context, ReactNativeHost reactNativeHost) {
    this.context = context.getApplicationContext();
    this.reactNativeHost = reactNativeHost;
  }

  public ReactNativeHost getReactNativeHost() { return reactNativeHost; }

  public @Nullable ReactContext getCurrentReactContext() { return currentReactContext; }

  /** Where JS module calls and events go: the name (for example "RCTDeviceEventEmitter.emit") and arguments. */
  public void setJSReceiver(BiConsumer<String, Object[]> receiver) { jsReceiver = receiver; }

  /** Makes the React context and loads the packages; as React Native's core package does, sets up Fresco. */
  public synchronized ReactContext start() {
    if (currentReactContext == null) {
      if (!Fresco.hasBeenInitialized()) Fresco.initialize(context);
      ReactApplicationContext reactContext = new ReactApplicationContext(context);
      reactContext.initializeWithInstance((name, args) -> jsReceiver.accept(name, args), this::getNativeModule);
      packages = reactNativeHost.getPackages();
      currentReactContext = reactContext;
    }
    return currentReactContext;
  }

  public synchronized @Nullable NativeModule getNativeModule(String name) {
    ReactApplicationContext reactContext = currentReactContext;
    if (reactContext == null || packages == null) return null;
    NativeModule module = modules.get(name);
    for (int i = 0; module == null && i < packages.size(); i++) {
      ReactPackage p = packages.get(i);
      if (p instanceof BaseReactPackage) {
        BaseReactPackage base = (BaseReactPackage) p;
        if (base.getReactModuleInfoProvider().getReactModuleInfos().containsKey(name)) module = base.getModule(name, reactContext);
      } else {
        for (NativeModule m : p.createNativeModules(reactContext)) if (m.getName().equals(name)) module = m;
      }
    }
    if (module == null) return null;
    if (module instanceof BaseJavaModule) {
      ((BaseJavaModule) module).setEventEmitterCallback(new CxxCallbackImpl(
          args -> jsReceiver.accept(String.valueOf(args[0]), Arrays.copyOfRange(args, 1, args.length))));
    }
    modules.put(name, module);
    module.initialize();
    return module;
  }

  public synchronized @Nullable ViewManager<?, ?> getViewManager(String name) {
    if (currentReactContext == null || packages == null) return null;
    for (ReactPackage p : packages) {
      for (ViewManager<?, ?> m : p.createViewManagers(currentReactContext)) if (m.getName().equals(name)) return m;
    }
    return null;
  }

  public void onHostResume(@Nullable Activity activity) {
    if (currentReactContext != null) currentReactContext.onHostResume(activity);
  }

  public void onHostPause(@Nullable Activity activity) {
    if (currentReactContext != null) currentReactContext.onHostPause();
  }

  public void onHostDestroy(@Nullable Activity activity) {
    if (currentReactContext != null) currentReactContext.onHostDestroy();
  }

  public void onWindowFocusChange(boolean hasFocus) {
    if (currentReactContext != null) currentReactContext.onWindowFocusChange(hasFocus);
  }
}
