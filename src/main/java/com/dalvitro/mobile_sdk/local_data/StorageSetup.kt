/*
 * Installs the chosen backend as LocalDataStore.storage and sets the STORAGE_ENABLED flag in it.
 * It then copies the given item keys over from the other backend type.
 */
package com.dalvitro.mobile_sdk.local_data

import android.app.Application

internal class StorageSetup(
    private val context: Application,
    private val storageType: StorageType,
    private val items: ArrayList<String>
) {
    suspend operator fun invoke() {
        LocalDataStore.application = context
        // storage must be assigned before the flag write and the migration below, because both
        // read it.
        LocalDataStore.storage = when (storageType) {
            StorageType.SHARED_PREFERENCES -> SharedPreferencesStore(context)
            StorageType.DATA_STORE -> DataStoreCache(context)
        }
        LocalDataStore.storage.setBoolean(true, LocalDataKey.STORAGE_ENABLED, "PXSDK")
        // move existing items over from the other storage backend
        when (storageType) {
            StorageType.SHARED_PREFERENCES ->
                if (LocalDataStore.storage is SharedPreferencesStore)
                    // The migration source is always the backend that was not selected, built
                    // fresh on the same application.
                    LocalDataStore.migrateFrom(DataStoreCache(LocalDataStore.application), items)

            StorageType.DATA_STORE ->
                if (LocalDataStore.storage is DataStoreCache)
                    LocalDataStore.migrateFrom(SharedPreferencesStore(LocalDataStore.application), items)
        }
    }
}
