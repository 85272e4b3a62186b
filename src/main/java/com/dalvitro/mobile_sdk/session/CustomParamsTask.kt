/*
 * After session initialization succeeds, stores the given map as additional data. It then queues a
 * LabeledItems event when loadUserId returns a user id.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.models.LabeledItems

internal class CustomParamsTask(
    private val session: SessionManager,
    private val customParams: HashMap<String, String>,
) {
    suspend fun execute() {
        if (!session.awaitInitialization()) {
            return
        }

        session.sessionState.additionalData = customParams
        val userId = session.loadUserId()
        if (userId != null) {
            session.enqueueEvent(LabeledItems(userId, null))
        }
    }
}
