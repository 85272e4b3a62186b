/*
 * Reads a stored string set for entryKey and key once LocalDataStore is initialised; cancellation
 * is rethrown so the calling coroutine stops.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal class ReadStringSetLambda(private val entryKey: LocalDataKey, private val key: String) {

    suspend operator fun invoke() = try {
        LocalDataStore.initDeferred.await()
        // Any failure other than cancellation returns null instead of a set.
        LocalDataStore.storage.getStringSet(entryKey, key)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
