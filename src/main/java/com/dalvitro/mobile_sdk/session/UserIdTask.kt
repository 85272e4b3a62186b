/*
 * After initialization, looks up the user id stored under the session's app id. Only if it is
 * non-empty is the given value added to pending events and a retry scheduled.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.local_data.LocalDataKey

internal class UserIdTask(
    private val session: SessionManager,
    private val value: String,
) {
    suspend fun execute() {
        if (!session.awaitInitialization()) {
            return
        }

        val stored = session.localDataStore.getString(
            LocalDataKey.USER_ID,
            session.sessionState.appId,
        )
        if (!stored.isNullOrEmpty()) {
            session.pendingEvents.add(value)
            session.scheduleRetry()
        }
    }
}
