/*
 * Suspends until the session manager's initialization wait returns, and ignores its result.
 */
package com.dalvitro.mobile_sdk.session

internal class CheckLambda(
    private val owner: SessionManager
) {
    suspend fun invokeSuspend() {
        owner.awaitInitialization()
    }
}
