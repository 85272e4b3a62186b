/*
 * Reads a stored long for entryKey and key as a suspending call object; a missing value and a
 * failed read both come back as null.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal class ReadLongLambda(private val entryKey: LocalDataKey, private val key: String) {

    suspend operator fun invoke() = try {
        // Suspends until LocalDataStore initialisation completes, so reads never run before it.
        LocalDataStore.initDeferred.await()
        LocalDataStore.storage.getLong(entryKey, key)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of becoming a null result.
        throw e
    } catch (e: Exception) {
        null
    }
}
