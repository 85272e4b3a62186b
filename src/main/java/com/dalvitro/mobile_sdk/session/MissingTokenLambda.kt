/*
 * Reports a missing token after a solved challenge as an API event on the session manager, and
 * always returns true.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiRequestType

internal class MissingTokenLambda(
    private val owner: SessionManager
) {
    suspend fun invokeSuspend(): Boolean {

        owner.dispatchApiEvent(ApiRequestType.MISSING_TOKEN_AFTER_CHALLENGE_SOLVED)
        return true
    }
}
