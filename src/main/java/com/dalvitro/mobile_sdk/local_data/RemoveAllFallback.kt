/*
 * Clears every LocalDataKey entry stored under one uuid prefix in a single cachedEdit transaction.
 * Each entry's key type is chosen by its enum position. If the edit throws, the function sets
 * writesPending, seeds cache from fallbackValues, and submits a log.
 */
package com.dalvitro.mobile_sdk.local_data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.dalvitro.mobile_sdk.local_data.DataStoreCache.Companion.prefixedKey
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import kotlin.NoWhenBranchMatchedException

/**
 * Removes the uuid-prefixed key of every LocalDataKey entry in a single edit. If the edit fails, it
 * switches to fallback mode and seeds the cache.
 */
internal suspend fun DataStoreCache.removeAllFallback(
    fallbackValues: HashMap<String, Any?>,
    uuid: String,
) {
    try {
        cachedEdit { prefs ->
            LocalDataKey.entries.forEach {
                val k = it.prefixedKey(uuid)
                // Stored value type of each scope entry, by its position in the enum
                val valueType = when (it.ordinal) {
                    0, 3 -> ValueType.BOOLEAN
                    1, 4, 6, 7, 8, 13, 14 -> ValueType.STRING
                    2 -> ValueType.LONG
                    5 -> ValueType.INT
                    9 -> ValueType.SET_STRING
                    10 -> ValueType.STRING
                    11 -> ValueType.BOOLEAN
                    12 -> ValueType.STRING
                    15 -> ValueType.STRING
                    else -> throw NoWhenBranchMatchedException()
                }
                when (valueType) {
                    ValueType.STRING -> prefs.remove(stringPreferencesKey(k))
                    ValueType.INT -> prefs.remove(intPreferencesKey(k))
                    ValueType.LONG -> prefs.remove(longPreferencesKey(k))
                    ValueType.BOOLEAN -> prefs.remove(booleanPreferencesKey(k))
                    ValueType.SET_STRING -> prefs.remove(stringSetPreferencesKey(k))
                }
            }
        }
    } catch (ex: Exception) {
        // The flag is set before the cache is seeded, so fallback mode is on by the time fallback
        // values appear.
        writesPending.set(true)
        fallbackValues.forEach {
            // Null fallback values are skipped, and putIfAbsent leaves keys already in cache
            // untouched.
            it.value?.let { value -> cache.putIfAbsent(it.key, value) }
        }
        LogSubmitter.submitLog(
            hashMapOf(
                LogField.USER_INFO.value to "failed to remove all values",
                LogField.ERROR.value to (ex.message ?: "<unknown>"),
            )
        )
    }
}
