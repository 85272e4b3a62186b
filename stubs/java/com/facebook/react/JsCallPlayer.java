// Stand-in for the JavaScript side of React Native: plays JS calls read one a line, "Module.method [JSON args]",
// on the modules of the app's packages, as the bridge would, and prints what comes back: return values, promise
// results and rejections, and every event the modules send to JS. A view manager's name gets one view of it;
// "View.props [{...}]" sets its props, "View.drop" drops it, any other method runs as a view command.
package com.facebook.react;

import android.app.Activity;
import android.view.ViewGroup;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsCallPlayer {
  private final ReactHost host;
  private final Activity activity;
  private final PrintStream out;
  private final Map<String, android.view.View> views = new HashMap<>();

  public JsCallPlayer(ReactHost host, Activity activity, PrintStream out) {
    this.host = host;
    this.activity = activity;
    this.out = out;
    host.setJSReceiver((name, args) -> out.println("event " + name + " " + json(Arrays.asList(args))));
  }

  /** Plays every line; afterEach runs after each call (to let posted work run). */
  public void play(BufferedReader in, Runnable afterEach) throws IOException {
    for (String line; (line = in.readLine()) != null; ) {
      if (line.trim().isEmpty()) continue;
      call(line.trim());
      afterEach.run();
    }
  }

  public void call(String line) {
    int space = line.indexOf(' ');
    String target = space < 0 ? line : line.substring(0, space);
    int dot = target.indexOf('.');
    try {
      if (dot < 0) throw new IllegalArgumentException("expected Module.method [JSON arguments]");
      JavaOnlyArray args = (JavaOnlyArray) fromJson(new JSONArray(space < 0 ? "[]" : line.substring(space + 1)));
      String module = target.substring(0, dot), method = target.substring(dot + 1);
      NativeModule nativeModule = host.getCurrentReactContext().getNativeModule(module);
      if (nativeModule != null) callModule(target, nativeModule, method, args);
      else callView(target, module, method, args);
    } catch (InvocationTargetException e) {
      out.println(target + " threw " + e.getCause());
    } catch (Exception e) {
      out.println(target + " failed: " + e);
    }
  }

  private void callModule(String target, NativeModule module, String name, JavaOnlyArray args) throws Exception {
    for (Method m : module.getClass().getMethods()) {
      if (!m.getName().equals(name) || !(isReactMethod(m) || name.equals("getConstants"))) continue;
      Class<?>[] types = m.getParameterTypes();
      Object[] values = new Object[types.length];
      boolean promised = false;
      for (int i = 0; i < types.length; i++) {
        if (types[i] == Promise.class) {
          values[i] = promise(target);
          promised = true;
        } else {
          values[i] = i < args.size() ? javaArg(args, i, types[i]) : null;
        }
      }
      Object result = m.invoke(module, values);
      if (m.getReturnType() != void.class) out.println(target + " => " + json(result));
      else if (!promised) out.println(target + " => undefined");
      return;
    }
    throw new NoSuchMethodException(name);
  }

  @SuppressWarnings({"rawtypes", "unchecked"})
  private void callView(String target, String name, String method, JavaOnlyArray args) {
    ViewManager manager = host.getViewManager(name);
    if (manager == null) throw new IllegalArgumentException("no native module or view named " + name);
    android.view.View view = views.get(name);
    if (view == null) {
      ReactApplicationContext app = (ReactApplicationContext) host.getCurrentReactContext();
      view = manager.createView(views.size() + 1, new ThemedReactContext(app, activity, 1));
      ViewGroup content = activity.findViewById(android.R.id.content);
      ((ViewGroup) content.getChildAt(0)).addView(view);
      views.put(name, view);
    }
    if (method.equals("props")) manager.updateProperties(view, args.getMap(0));
    else if (method.equals("drop")) {
      manager.onDropViewInstance(view);
      ((ViewGroup) view.getParent()).removeView(view);
      views.remove(name);
    } else manager.receiveCommand(view, method, args);
    out.println(target + " => undefined");
  }

  /** The annotation may stand on the spec's declaration of the method only. */
  private static boolean isReactMethod(Method m) {
    for (Class<?> c = m.getDeclaringClass(); c != null; c = c.getSuperclass()) {
      try {
        if (c.getDeclaredMethod(m.getName(), m.getParameterTypes()).isAnnotationPresent(ReactMethod.class)) return true;
      } catch (NoSuchMethodException e) {
        // not declared here
      }
    }
    return false;
  }

  private Promise promise(String target) {
    return new Promise() {
      @Override public void resolve(Object value) { out.println(target + " resolved " + json(value)); }

      @Override public void reject(String code, String message, Throwable throwable) {
        out.println(target + " rejected " + code + ": " + message);
      }
    };
  }

  private static Object javaArg(ReadableArray args, int i, Class<?> type) {
    if (args.isNull(i)) return type == boolean.class ? Boolean.FALSE : type == double.class ? Double.NaN : null;
    if (type == double.class || type == Double.class) return args.getDouble(i);
    if (type == int.class || type == Integer.class) return args.getInt(i);
    if (type == boolean.class || type == Boolean.class) return args.getBoolean(i);
    if (type == String.class) return args.getString(i);
    if (type.isAssignableFrom(JavaOnlyMap.class)) return args.getMap(i);
    if (type.isAssignableFrom(JavaOnlyArray.class)) return args.getArray(i);
    throw new IllegalArgumentException("argument type " + type.getSimpleName());
  }

  static Object fromJson(Object value) throws JSONException {
    if (value instanceof JSONObject) {
      JavaOnlyMap map = new JavaOnlyMap();
      JSONObject object = (JSONObject) value;
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        Object v = fromJson(object.get(key));
        if (v == null) map.putNull(key);
        else if (v instanceof Boolean) map.putBoolean(key, (Boolean) v);
        else if (v instanceof Number) map.putDouble(key, ((Number) v).doubleValue());
        else if (v instanceof String) map.putString(key, (String) v);
        else if (v instanceof ReadableMap) map.putMap(key, (ReadableMap) v);
        else map.putArray(key, (ReadableArray) v);
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JavaOnlyArray array = new JavaOnlyArray();
      JSONArray list = (JSONArray) value;
      for (int i = 0; i < list.length(); i++) {
        Object v = fromJson(list.get(i));
        if (v == null) array.pushNull();
        else if (v instanceof Boolean) array.pushBoolean((Boolean) v);
        else if (v instanceof Number) array.pushDouble(((Number) v).doubleValue());
        else if (v instanceof String) array.pushString((String) v);
        else if (v instanceof ReadableMap) array.pushMap((ReadableMap) v);
        else array.pushArray((ReadableArray) v);
      }
      return array;
    }
    return value == JSONObject.NULL ? null : value;
  }

  static String json(Object value) {
    String text = new JSONArray(Arrays.asList(plain(value))).toString();
    return text.substring(1, text.length() - 1);
  }

  private static Object plain(Object value) {
    if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
    if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
    if (value instanceof List) {
      List<Object> list = new ArrayList<>();
      for (Object v : (List<?>) value) list.add(plain(v));
      return list;
    }
    return value;
  }
}
