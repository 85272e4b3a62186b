/*
 * Wraps LocalDataStore.storage.clearAll for one key as a suspending call object; the caller gets
 * no sign of whether the clear took place.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal class ClearAllLambda(private val key: String) {
    suspend operator fun invoke() {
        try {
            LocalDataStore.initDeferred.await()
            // Runs only after initialisation completes; cancellation propagates, other errors are
            // silently dropped.
            LocalDataStore.storage.clearAll(key)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            /* intentionally ignored */
        }
    }
}
