// Stand-in for React Native's bridge: a WritableMap backed by a LinkedHashMap (numbers kept as doubles, as in JS).
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;

public class JavaOnlyMap implements WritableMap {
  private final Map<String, Object> values = new LinkedHashMap<>();

  private Object value(String name) {
    // A missing key throws NoSuchKeyException here for every getter but getMap and hasKey, while
    // React Native's JavaOnlyMap gives null from getString and Null from getType.
    if (!values.containsKey(name)) throw new NoSuchKeyException(name);
    return values.get(name);
  }

  private <T> T typed(String name, Class<T> type) {
    Object v = value(name);
    if (v == null && type != Boolean.class && type != Number.class) return null;
    // A value of another type throws UnexpectedNativeTypeException here, while React Native's
    // JavaOnlyMap casts and throws ClassCastException.
    if (!type.isInstance(v)) throw new UnexpectedNativeTypeException("Value for " + name + " is not a " + type.getSimpleName());
    return type.cast(v);
  }

  @Override public boolean hasKey(String name) { return values.containsKey(name); }
  @Override public boolean isNull(String name) { return values.get(name) == null; }
  @Override public boolean getBoolean(String name) { return typed(name, Boolean.class); }
  @Override public double getDouble(String name) { return typed(name, Number.class).doubleValue(); }
  @Override public int getInt(String name) { return typed(name, Number.class).intValue(); }
  @Override public @Nullable String getString(String name) { return typed(name, String.class); }
  @Override public @Nullable ReadableArray getArray(String name) { return typed(name, ReadableArray.class); }
  /** A missing key reads as null, as in React Native. */
  @Override public @Nullable ReadableMap getMap(String name) {
    return values.containsKey(name) ? typed(name, ReadableMap.class) : null;
  }
  @Override public ReadableType getType(String name) { return ReadableType.of(value(name)); }

  @Override public ReadableMapKeySetIterator keySetIterator() {
    Iterator<String> keys = values.keySet().iterator();
    return new ReadableMapKeySetIterator() {
      @Override public boolean hasNextKey() { return keys.hasNext(); }
      @Override public String nextKey() { return keys.next(); }
    };
  }

  @Override public HashMap<String, Object> toHashMap() {
    HashMap<String, Object> map = new HashMap<>();
    for (Map.Entry<String, Object> e : values.entrySet()) map.put(e.getKey(), JavaOnlyArray.unwrap(e.getValue()));
    return map;
  }

  @Override public void putNull(String key) { values.put(key, null); }
  @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
  @Override public void putDouble(String key, double value) { values.put(key, value); }
  @Override public void putInt(String key, int value) { values.put(key, (double) value); }
  @Override public void putString(String key, @Nullable String value) { values.put(key, value); }
  @Override public void putArray(String key, @Nullable ReadableArray value) { values.put(key, value); }
  @Override public void putMap(String key, @Nullable ReadableMap value) { values.put(key, value); }

  @Override public String toString() { return values.toString(); }
}
