/*
 * Declares the suspendable key-value storage contract for the SDK's local data: typed reads and
 * writes addressed by a LocalDataKey plus a named store, clearing a whole store, and a flush that
 * reports whether every pending write reached storage.
 */
package com.dalvitro.mobile_sdk.local_data

internal interface PreferenceStorage {
    /**
     * Each call names its store through prefsName, so one instance can serve several independent
     * stores, and the nullable returns and arguments let callers express an absent value.
     */
    suspend fun getString(key: LocalDataKey, prefsName: String): String?
    suspend fun getInt(key: LocalDataKey, prefsName: String): Int?
    suspend fun setString(value: String?, key: LocalDataKey, prefsName: String)
    suspend fun getLong(key: LocalDataKey, prefsName: String): Long?
    suspend fun getBoolean(key: LocalDataKey, prefsName: String): Boolean?
    suspend fun getStringSet(key: LocalDataKey, prefsName: String): Set<String>?
    suspend fun setInt(value: Int?, key: LocalDataKey, prefsName: String)
    suspend fun setLong(value: Long?, key: LocalDataKey, prefsName: String)
    suspend fun setBoolean(value: Boolean?, key: LocalDataKey, prefsName: String)
    suspend fun setStringSet(value: Set<String>?, key: LocalDataKey, prefsName: String)
    suspend fun clearAll(prefsName: String)
    /** Synchronously commits every cached preferences file; returns false if any commit failed. */
    suspend fun awaitPendingWrites(): Boolean
}
