/*
 * Reads a stored int after LocalDataStore initialisation; cancellation is rethrown and every other
 * failure returns null.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal suspend fun readIntValue(target: LocalDataKey, key: String): Int? {
    return try {
        LocalDataStore.initDeferred.await()
        return LocalDataStore.storage.getInt(target, key)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return null
    }
}
