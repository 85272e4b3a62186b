/*
 * Shows bot-defender block screens one at a time, keyed by session app id. awaitBlockResult queues
 * a block or joins an existing one, then calls showNextBlock. showNextBlock moves the head of the
 * queue into activeBlock and launches the activity on the main thread once the app is in the
 * foreground. completeBlock clears the active block, notifies its listeners and waiters, and
 * starts the next block. All access to the queue and the active block is guarded by queueLock.
 */
package com.dalvitro.mobile_sdk.block

import android.app.Application
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.extensions.isAppInForeground
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import com.dalvitro.mobile_sdk.main.HSBotDefenderChallengeResult
import com.dalvitro.mobile_sdk.session.SessionManager
import com.dalvitro.mobile_sdk.session.SdkController
import kotlinx.coroutines.CompletableDeferred
import java.util.ArrayDeque
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object BlockManager {
    internal val queueLock = ReentrantLock()
    internal val pendingBlocks = ArrayDeque<QueuedBlock>()
    internal var activeBlock: QueuedBlock? = null
    internal var sessionHolder: SdkController? = null

    /**
     * Queues a block for the session, or joins the one already active or queued
     * for it, and shows the next block. When [showNow] is true, suspends until
     * the block completes and returns whether it was solved; otherwise returns true.
     */
    internal suspend fun awaitBlockResult(
        session: SessionManager,
        blockInfo: BlockInfo,
        listener: ((HSBotDefenderChallengeResult) -> Unit)?,
        showNow: Boolean
    ): Boolean {
        val deferred = if (showNow) CompletableDeferred<Boolean>() else null
        val sessionId = session.sessionState.appId

        queueLock.withLock {
            // Joining by app id means a second request for the same session adds its listener and
            // waiter to the existing block instead of opening a duplicate screen; the new
            // blockInfo is ignored in that case.
            val existing = activeBlock?.takeIf { it.appId == sessionId }
                ?: pendingBlocks.firstOrNull { it.appId == sessionId }
            val target = existing ?: QueuedBlock(
                sessionId,
                session.sessionState.vid,
                blockInfo,
                session.sessionState.clientPayload
            ).also { pendingBlocks.addLast(it) }
            listener?.let { target.listeners.add(it) }
            deferred?.let { target.observers.add(it) }
        }
        showNextBlock()

        // Without showNow there is no deferred, so the call returns true at once without waiting
        // for the outcome.
        return deferred?.await() ?: true
    }

    private fun launchBlockActivity(application: Application, info: QueuedBlock) {
        val intent = Intent(application, HSBlockActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("page", info.block.pageName())
            putExtra("vid", info.vid)
            putExtra("appId", info.appId)
        }

        try {
            application.startActivity(intent)
        } catch (e: Exception) {
            LogSubmitter.submitLog(
                hashMapOf(
                    LogField.ERROR.value to "failed to show block activity. exception: ${e.message ?: "<unknown>"}"
                )
            )
            // A failed launch is reported as CANCELLED, so waiters resume with false and the queue
            // moves on instead of staying stuck on this block.
            completeBlock(info.appId, HSBotDefenderChallengeResult.CANCELLED)
            return
        }

        DoctorAppController.instance?.takeIf { it.isSummaryState() }?.model?.nativeModel?.challengeShown = true
    }

    internal fun showNextBlock() {
        val application = SdkController.application ?: run {
            LogSubmitter.submitLog(
                hashMapOf(
                    LogField.ERROR.value to "cannot show block activity: missing application context"
                )
            )
            return
        }

        // While the app is in the background nothing is dequeued; the block stays pending until
        // showNextBlock is called again.
        if (!isAppInForeground(application)) return

        queueLock.withLock {
            // Only one block may be active; later requests wait in pendingBlocks until
            // completeBlock clears this one.
            if (activeBlock != null) return

            val next = pendingBlocks.pollFirst() ?: return
            // activeBlock is set under the lock before the post, so a concurrent call sees it and
            // does not launch a second activity.
            activeBlock = next

            Handler(Looper.getMainLooper()).post {
                launchBlockActivity(application, next)
            }
        }
    }

    internal fun completeBlock(sessionId: String, result: HSBotDefenderChallengeResult) {
        val block = queueLock.withLock {
            val current = activeBlock ?: return
            // A result for a session that is not the active one is dropped, such as a late
            // callback from a block that has already completed.
            if (current.appId != sessionId) return

            activeBlock = null
            current
        }

        // Callbacks run after the lock is released, and runCatching keeps one throwing callback
        // from stopping the others or the next block.
        block.listeners.forEach { listener ->
            runCatching { listener(result) }
        }
        // Only SOLVED counts as success; CANCELLED or any other result completes waiters with
        // false.
        val success = result == HSBotDefenderChallengeResult.SOLVED
        block.observers.forEach { observer ->
            runCatching { observer.complete(success) }
        }

        showNextBlock()
    }

    fun notifySession(isBlocking: Boolean, sessionId: String?) {
        // With no session id given, this falls back to the active block's app id; if neither
        // exists, nothing is posted.
        val id = sessionId ?: queueLock.withLock { activeBlock?.appId } ?: return
        if (sessionHolder != null) {
            SdkController.postChallengeRendered(isBlocking, id)
        }
    }
}
