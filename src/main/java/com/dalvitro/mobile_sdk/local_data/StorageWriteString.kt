/*
 * Works like the set writer but for a single string: it waits for initDeferred, writes, and drops
 * the write on any exception that is not cancellation.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal class StorageWriteString(
    private val key: String,
    private val mode: LocalDataKey,
    private val tag: String
) {
    suspend operator fun invoke() {
        try {
            LocalDataStore.initDeferred.await()
            LocalDataStore.storage.setString(key, mode, tag)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // errors are ignored
        }
    }
}
