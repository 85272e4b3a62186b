package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.local_data.LocalDataKey

/**
 * Brings the stored user id in line with [initialUserId] once initialization has succeeded:
 * a new non-empty id is saved when it differs from the stored one, and a stored id is
 * cleared when no id is given.
 */
internal suspend fun SessionManager.syncUserId(initialUserId: String?) {
    // Nothing is read or written unless initialization succeeded.
    if (!awaitInitialization()) return

    // An empty id is treated as no id, so it clears a stored id rather than saving.
    val newUserId = initialUserId?.takeIf { it.isNotEmpty() }
    val storedUserId = loadUserId()
    when {
        newUserId != null -> {
            // Writes only when the id changed, so repeat calls with the same id store nothing.
            if (storedUserId == null || newUserId != storedUserId) {
                saveUserId(newUserId)
            }
        }

        storedUserId != null -> {
            // Overwrites the stored user id with no data.
            localDataStore.setString(null, LocalDataKey.USER_ID, sessionState.appId)
        }
    }
}
