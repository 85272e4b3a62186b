/*
 * After initialization succeeds, this starts a session with retry if no new-session attempts have
 * been recorded. Otherwise it checks for a return from the background, but only when locked items
 * are present.
 */
package com.dalvitro.mobile_sdk.session

internal class SessionStateLambda(
    private val owner: SessionManager
) {
    suspend fun invokeSuspend() {

        if (!owner.awaitInitialization()) return

        when (owner.sessionState.newSessionAttempts) {
            0 -> {
                owner.startSessionWithRetry()
            }
            else -> {
                if (owner.sessionState.lockedItems != null) {
                    owner.checkBackgroundReturn()
                }
            }
        }
    }
}
