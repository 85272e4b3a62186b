package com.dalvitro.mobile_sdk.local_data

import androidx.datastore.preferences.core.longPreferencesKey
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter

/**
 * Stores the long, or removes its key when the value is null. If the edit fails, it switches to
 * fallback mode and hands both values to restoreEntry.
 */
internal suspend fun DataStoreCache.setLongFallback(k: String, value: Long?, fallbackValue: Any?) {
    try {
        cachedEdit { prefs ->
            value?.let {
                prefs[longPreferencesKey(k)] = it
            } ?: run {
                prefs.remove(longPreferencesKey(k))
            }
        }
    } catch (ex: Exception) {
        writesPending.set(true)
        restoreEntry(k, value, fallbackValue)
        LogSubmitter.submitLog(
            hashMapOf(
                LogField.USER_INFO.value to "failed to set long",
                LogField.ERROR.value to (ex.message ?: "<unknown>"),
            )
        )
    }
}
