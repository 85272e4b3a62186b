/*
 * Persists a nullable Long under entryKey and key after storage initialization completes, and
 * silently discards failures from the wait or the write.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal class SaveLongLambda(private val longValue: Long?, private val entryKey: LocalDataKey, private val key: String) {
    suspend operator fun invoke() {
        try {
            LocalDataStore.initDeferred.await()
            LocalDataStore.storage.setLong(longValue, entryKey, key)
        } catch (e: CancellationException) {
            // This must come before the Exception catch, which would otherwise swallow
            // cancellation.
            throw e
        } catch (e: Exception) {
            /* intentionally ignored */
        }
    }
}
