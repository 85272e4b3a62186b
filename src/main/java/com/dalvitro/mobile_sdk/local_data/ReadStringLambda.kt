/*
 * Reads a stored string for entryKey and key as a suspending call object, waiting for
 * LocalDataStore initialisation; cancellation is rethrown.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal class ReadStringLambda(private val entryKey: LocalDataKey, private val key: String) {

    suspend operator fun invoke() = try {
        LocalDataStore.initDeferred.await()
        // Null here means either no stored string or a failed read.
        LocalDataStore.storage.getString(entryKey, key)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
