/*
 * Fills a DataStoreCache from the first DataStore snapshot, copying each entry under the cache's
 * lock unless its key is pending or already cached. Failures are logged; either way the cache is
 * marked loaded and the pending keys are cleared.
 */
package com.dalvitro.mobile_sdk.local_data

import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import kotlinx.coroutines.flow.first

internal suspend fun loadPreferences(cache: DataStoreCache) {
    try {
        val data = cache.application.dataStore.data.first()
        data.asMap().forEach { (key, value) ->
            synchronized(cache.lock) {
                if (!cache.pendingKeys.contains(key.name)) {
                    cache.cache.putIfAbsent(key.name, value)
                }
            }
        }
    } catch (exception: Exception) {
        LogSubmitter.submitLog(
            hashMapOf(
                LogField.USER_INFO.value to "failed to load DataStore cache",
                LogField.ERROR.value to (exception.message ?: "<unknown>"),
            )
        )
    } finally {
        // Completed in finally so anything waiting on cacheLoaded is released even when loading
        // fails.
        cache.cacheLoaded.complete(Unit)
        cache.pendingKeys.clear()
    }
}
