/*
 * Applies one string-set change to a DataStore preferences edit, storing the set under the string
 * key, or deleting that key's entry when the set is null.
 */
package com.dalvitro.mobile_sdk.local_data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringSetPreferencesKey

internal class StringSetWriter(
    private val values: Set<String>?,
    private val key: String,
) {

    suspend fun write(preferences: MutablePreferences) {
        if (values != null) {
            // Replaces any set already stored under this key.
            preferences[stringSetPreferencesKey(key)] = values
        } else {
            preferences.remove(stringSetPreferencesKey(key))
        }
    }
}
