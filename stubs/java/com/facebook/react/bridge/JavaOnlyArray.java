// Stand-in for React Native's bridge: a WritableArray backed by an ArrayList (numbers kept as doubles, as in JS).
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;

public class JavaOnlyArray implements WritableArray {
  private final List<Object> values = new ArrayList<>();

  static Object unwrap(Object v) {
    if (v instanceof ReadableMap) return ((ReadableMap) v).toHashMap();
    if (v instanceof ReadableArray) return ((ReadableArray) v).toArrayList();
    return v;
  }

  private <T> T typed(int index, Class<T> type) {
    Object v = values.get(index);
    if (v == null && type != Boolean.class && type != Number.class) return null;
    // A value of another type throws UnexpectedNativeTypeException here, while React Native's
    // JavaOnlyArray casts and throws ClassCastException.
    if (!type.isInstance(v)) throw new UnexpectedNativeTypeException("Value at " + index + " is not a " + type.getSimpleName());
    return type.cast(v);
  }

  @Override public int size() { return values.size(); }
  @Override public boolean isNull(int index) { return values.get(index) == null; }
  @Override public boolean getBoolean(int index) { return typed(index, Boolean.class); }
  @Override public double getDouble(int index) { return typed(index, Number.class).doubleValue(); }
  @Override public int getInt(int index) { return typed(index, Number.class).intValue(); }
  @Override public @Nullable String getString(int index) { return typed(index, String.class); }
  @Override public @Nullable ReadableArray getArray(int index) { return typed(index, ReadableArray.class); }
  @Override public @Nullable ReadableMap getMap(int index) { return typed(index, ReadableMap.class); }
  @Override public ReadableType getType(int index) { return ReadableType.of(values.get(index)); }

  @Override public ArrayList<Object> toArrayList() {
    ArrayList<Object> list = new ArrayList<>();
    for (Object v : values) list.add(unwrap(v));
    return list;
  }

  @Override public void pushNull() { values.add(null); }
  @Override public void pushBoolean(boolean value) { values.add(value); }
  @Override public void pushDouble(double value) { values.add(value); }
  @Override public void pushInt(int value) { values.add((double) value); }
  @Override public void pushString(@Nullable String value) { values.add(value); }
  @Override public void pushArray(@Nullable ReadableArray array) { values.add(array); }
  @Override public void pushMap(@Nullable ReadableMap map) { values.add(map); }

  @Override public String toString() { return values.toString(); }
}
