/*
 * After initialization, appends an API request to the session's touch queue. It triggers
 * processing of that queue only when locked items are already present.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiRequestType
import kotlin.concurrent.withLock

internal class RequestRegisterTask(
    private val session: SessionManager,
    private val request: ApiRequestType,
) {
    suspend fun execute() {
        if (!session.awaitInitialization()) {
            return
        }

        // The state lock guards changes to touchQueue.
        session.sessionState.lock.withLock {
            session.sessionState.touchQueue.add(request)
        }

        // Otherwise the request just stays in touchQueue.
        if (session.sessionState.lockedItems != null) {
            session.processTouchEvents()
        }
    }
}
