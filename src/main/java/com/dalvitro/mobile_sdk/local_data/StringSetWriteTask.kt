package com.dalvitro.mobile_sdk.local_data

import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter

internal class StringSetWriteTask(
    private val store: DataStoreCache,
    private val key: String,
    private val values: Set<String>?, // null implies the key should be removed
    private val previousValue: Any?,
) {

    suspend fun run() {
        try {
            store.cachedEdit(
                StringSetWriter(values, key)::write
            )
        } catch (e: Exception) {
            // Any exception from edit is caught here, not rethrown: the store is flagged via
            // writesPending and restoreEntry receives the attempted and previous values.
            store.writesPending.set(true)
            store.restoreEntry(key, values, previousValue)
            LogSubmitter.submitLog(
                hashMapOf(
                    LogField.USER_INFO.value to "failed to set string set",
                    LogField.ERROR.value to (e.message ?: "<unknown>")
                )
            )
        }
    }
}
