// Stand-in for React Native's bridge: makes JS maps and arrays (Java-backed here, no native code).
package com.facebook.react.bridge;

import java.util.List;
import java.util.Map;

public class Arguments {
  public static WritableMap createMap() { return new JavaOnlyMap(); }

  public static WritableArray createArray() { return new JavaOnlyArray(); }

  /** Numbers become doubles, nested maps and lists become ReadableMaps and ReadableArrays. */
  public static WritableMap makeNativeMap(Map<String, Object> map) {
    WritableMap result = createMap();
    for (Map.Entry<String, Object> e : map.entrySet()) {
      Object v = e.getValue();
      String k = e.getKey();
      // Any other value is stored as its toString text, where React Native throws
      // IllegalArgumentException for a type it cannot convert.
      if (v == null) result.putNull(k);
      else if (v instanceof Boolean) result.putBoolean(k, (Boolean) v);
      else if (v instanceof Number) result.putDouble(k, ((Number) v).doubleValue());
      else if (v instanceof Map) result.putMap(k, makeNativeMap((Map<String, Object>) v));
      else if (v instanceof List) result.putArray(k, makeNativeArray((List<Object>) v));
      else result.putString(k, v.toString());
    }
    return result;
  }

  public static WritableArray makeNativeArray(List<Object> list) {
    WritableArray result = createArray();
    for (Object v : list) {
      if (v == null) result.pushNull();
      else if (v instanceof Boolean) result.pushBoolean((Boolean) v);
      else if (v instanceof Number) result.pushDouble(((Number) v).doubleValue());
      else if (v instanceof Map) result.pushMap(makeNativeMap((Map<String, Object>) v));
      else if (v instanceof List) result.pushArray(makeNativeArray((List<Object>) v));
      else result.pushString(v.toString());
    }
    return result;
  }
}
