package com.dalvitro.mobile_sdk.local_data

import android.app.Application
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Facade for the SDK local storage layer. Every read and write is forwarded to [storage]
 * on a single-threaded IO dispatcher, so operations never overlap.
 */
internal object LocalDataStore : PreferenceStorage {

    /**
     * Every facade read and write first waits until storage init (StorageInitTask) has finished.
     * With one thread at a time, each facade read or write finishes before the next begins, even
     * when callers run concurrently.
     */
    internal val storageDispatcher = Dispatchers.IO.limitedParallelism(1)

    internal val migrationStarted = AtomicBoolean(false)

    internal lateinit var application: Application

    @Volatile
    internal var initDeferred = CompletableDeferred<Unit>()

    internal lateinit var storage: PreferenceStorage

    override suspend fun getBoolean(preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.getBoolean(preferenceType, key)
        }

    override suspend fun getInt(preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.getInt(preferenceType, key)
        }

    override suspend fun getLong(preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.getLong(preferenceType, key)
        }

    override suspend fun getString(preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.getString(preferenceType, key)
        }

    override suspend fun getStringSet(preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.getStringSet(preferenceType, key)
        }

    override suspend fun setBoolean(value: Boolean?, preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.setBoolean(value, preferenceType, key)
        }

    override suspend fun setInt(value: Int?, preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.setInt(value, preferenceType, key)
        }

    override suspend fun setLong(value: Long?, preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.setLong(value, preferenceType, key)
        }

    override suspend fun setString(value: String?, preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.setString(value, preferenceType, key)
        }

    override suspend fun setStringSet(value: Set<String>?, preferenceType: LocalDataKey, key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.setStringSet(value, preferenceType, key)
        }

    override suspend fun clearAll(key: String) =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.clearAll(key)
        }

    /**
     * Nothing is buffered by this facade; the storage's pending writes are flushed.
     */
    override suspend fun awaitPendingWrites(): Boolean =
        withContext(storageDispatcher) {
            initDeferred.await()
            storage.awaitPendingWrites()
        }

    /**
     * Copies every one of [keys] for every [LocalDataKey] from [source] into [storage].
     * Does nothing unless [source] is still marked as enabled. If [storage] fails to flush,
     * [source] is left untouched; otherwise [source] is marked as disabled and the keys
     * are cleared from it.
     */
    internal suspend fun migrateFrom(source: PreferenceStorage, keys: ArrayList<String>) {
        // Only migrate while the old storage is still marked as enabled
        val isSDKEnableValue = source.getBoolean(LocalDataKey.STORAGE_ENABLED, "PXSDK")
        // A missing flag counts the same as false, so storage that never set it is never migrated.
        if (isSDKEnableValue == null || isSDKEnableValue == false) {
            return
        }

        // The value type is chosen by enum position, so reordering LocalDataKey silently changes
        // how each key is read. An entry past ordinal 15 throws, which ends the migration before
        // the old storage is disabled.
        LocalDataKey.entries.forEach { scope ->
            keys.forEach { key ->
                // Value type stored under each data key, by its position in LocalDataKey
                val valueType = when (scope.ordinal) {
                    0, 3, 11 -> ValueType.BOOLEAN
                    1, 4, 6, 7, 8, 10, 12, 13, 14, 15 -> ValueType.STRING
                    2 -> ValueType.LONG
                    5 -> ValueType.INT
                    9 -> ValueType.SET_STRING
                    else -> throw NoWhenBranchMatchedException()
                }
                when (valueType) {
                    // Absent values are skipped, so nothing already in the new storage is
                    // overwritten by an empty source.
                    ValueType.STRING -> source.getString(scope, key)?.let { storage.setString(it, scope, key) }
                    ValueType.INT -> source.getInt(scope, key)?.let { storage.setInt(it, scope, key) }
                    ValueType.LONG -> source.getLong(scope, key)?.let { storage.setLong(it, scope, key) }
                    ValueType.BOOLEAN -> source.getBoolean(scope, key)?.let { storage.setBoolean(it, scope, key) }
                    ValueType.SET_STRING -> source.getStringSet(scope, key)?.let { storage.setStringSet(it, scope, key) }
                }
            }
        }
        // The new storage must have flushed before the old copy is disabled and cleared. Otherwise
        // a failed write could leave the values in neither storage.
        val flushedToStorage = storage.awaitPendingWrites()
        if (!flushedToStorage) {
            LogSubmitter.submitLog(
                hashMapOf(LogField.USER_INFO.value to "migration aborted: new storage flush failed")
            )
            // The old storage is still marked as enabled here, so a later call to migrateFrom
            // copies everything again.
            return
        }
        // Mark the old storage as disabled
        source.setBoolean(false, LocalDataKey.STORAGE_ENABLED, "PXSDK")
        // Remove the migrated keys from the old storage
        keys.forEach { source.clearAll(it) }
        source.awaitPendingWrites()
    }
}
