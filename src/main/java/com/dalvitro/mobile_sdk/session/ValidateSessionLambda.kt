/*
 * Once the session manager reports successful initialization, this notifies it that the headers
 * were updated.
 */
package com.dalvitro.mobile_sdk.session

internal class ValidateSessionLambda(
    private val owner: SessionManager
) {
    suspend fun invokeSuspend() {
        if (!owner.awaitInitialization()) return
        owner.notifyHeadersUpdated()
    }
}
