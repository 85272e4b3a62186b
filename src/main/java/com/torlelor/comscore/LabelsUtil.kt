/*
 * Flattens a React Native map into string labels, converting booleans, numbers and strings and
 * skipping all other value types.
 */
package com.torlelor.comscore

import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

object LabelsUtil {
  fun toStringMap(readableMap: ReadableMap): HashMap<String, String> {
    val map = hashMapOf<String, String>()
    val iterator = readableMap.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      val type = readableMap.getType(key)
      when (type) {
        ReadableType.Boolean -> {
          map[key] = readableMap.getBoolean(key).toString()
        }
        ReadableType.Number -> {
          val number = readableMap.getDouble(key)
          // Whole numbers drop the fraction, so 3.0 becomes "3" while 2.5 stays "2.5".
          map[key] = if (number % 1.0 == 0.0) {
            number.toLong().toString()
          } else {
            "$number"
          }
        }
        ReadableType.String -> {
          // A null string is stored as an empty string.
          map[key] = readableMap.getString(key) ?: ""
        }
        // Nested maps, arrays and nulls are skipped, so their keys are absent from the result.
        ReadableType.Map -> {
        }
        ReadableType.Array -> {
        }
        ReadableType.Null -> {
        }
      }
    }
    return map
  }
}
