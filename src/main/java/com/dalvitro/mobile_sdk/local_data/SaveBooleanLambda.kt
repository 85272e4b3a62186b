/*
 * Stores a nullable Boolean under entryKey and key once LocalDataStore finishes initializing, and
 * swallows every failure except cancellation.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal class SaveBooleanLambda(private val boolValue: Boolean?, private val entryKey: LocalDataKey, private val key: String) {
    suspend operator fun invoke() {
        try {
            LocalDataStore.initDeferred.await()
            LocalDataStore.storage.setBoolean(boolValue, entryKey, key)
        } catch (e: CancellationException) {
            // This is rethrown ahead of the general catch so that coroutine cancellation still
            // reaches the caller.
            throw e
        } catch (e: Exception) {
            /* intentionally ignored */
        }
    }
}
