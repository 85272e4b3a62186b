/*
 * Keeps a session manager, block, optional key and optional result callback so that a coroutine
 * can later start that block's challenge through SdkController.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.block.BlockInfo
import com.dalvitro.mobile_sdk.main.HSBotDefenderChallengeResult

internal class BlockRequestLambda(
    private val owner: SessionManager,
    private val block: BlockInfo,
    private val key: String?,
    private val callback: ((HSBotDefenderChallengeResult) -> Unit)?,
) {
    suspend fun invokeSuspend() {
        // The trailing false is passed through unchanged to runChallenge.
        SdkController.runChallenge(owner, block, key, callback, false)
    }
}
