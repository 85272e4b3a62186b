/*
 * Writes a nullable Int through LocalDataStore.storage after waiting on initDeferred, so an early
 * call suspends rather than failing.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal class SaveIntegerLambda(private val intValue: Int?, private val entryKey: LocalDataKey, private val key: String) {
    suspend operator fun invoke() {
        try {
            LocalDataStore.initDeferred.await()
            LocalDataStore.storage.setInt(intValue, entryKey, key)
        } catch (e: CancellationException) {
            // Without this rethrow, the Exception catch below would absorb cancellation.
            throw e
        } catch (e: Exception) {
            /* intentionally ignored */
        }
    }
}
