/*
 * Reads a stored boolean once LocalDataStore is initialised. Cancellation is rethrown, and any
 * other failure comes back as null.
 */
package com.dalvitro.mobile_sdk.local_data

import java.util.concurrent.CancellationException

internal suspend fun readBooleanValue(target: LocalDataKey, key: String): Boolean? {
    return try {
        LocalDataStore.initDeferred.await()
        return LocalDataStore.storage.getBoolean(target, key)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return null
    }
}
