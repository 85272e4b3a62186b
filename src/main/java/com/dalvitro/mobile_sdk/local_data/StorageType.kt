/*
 * Two backends: SharedPreferences, or the DataStore file that Context.dataStore provides.
 */
package com.dalvitro.mobile_sdk.local_data

/** The storage backend, chosen from the policy's storage method. */
enum class StorageType {
    SHARED_PREFERENCES,
    DATA_STORE
}
