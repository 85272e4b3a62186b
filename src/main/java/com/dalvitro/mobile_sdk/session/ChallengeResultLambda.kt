/*
 * Finishes a challenge for one session. It first flags a challenge shown on the summary screen as
 * dismissed. It then submits the request token to the matching session. Finally, on the main
 * thread, it tells the public delegate whether the challenge was solved or cancelled and completes
 * the block with the same result.
 */
package com.dalvitro.mobile_sdk.session

import android.os.Handler
import android.os.Looper
import com.dalvitro.mobile_sdk.block.BlockManager
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.main.HSBotDefender
import com.dalvitro.mobile_sdk.main.HSBotDefenderChallengeResult
import com.dalvitro.mobile_sdk.models.PrefixedValue
import java.util.concurrent.CancellationException

internal class ChallengeResultLambda(
    private val sessionKey: String,
    private val request: PrefixedValue,
) {

    companion object {
        private fun notifyDelegate(
            solved: Boolean,
            sessionKey: String,
            result: HSBotDefenderChallengeResult
        ) {
            try {
                val delegate = HSBotDefender.delegate
                // Solved is reported only when a delegate exists; a false result goes to the
                // cancel branch, which does nothing when there is no delegate.
                if (solved && delegate != null) {
                    delegate.botDefenderChallengeSolved(sessionKey)
                } else {
                    delegate?.botDefenderChallengeCancelled(sessionKey)
                }
            } catch (e: Exception) { }
            finally {
                // Because this sits in finally, completeBlock is called even when a delegate
                // callback throws.
                BlockManager.completeBlock(sessionKey, result)
            }
            DoctorAppController.instance?.requestSummary()
        }
    }

    suspend fun invokeSuspend() {

        val controller = DoctorAppController.instance
        if (controller != null) {
            if (controller.isSummaryState()) {
                controller.model.nativeModel?.challengeDismissed = true
            }
        }

        val session = SdkController.findSession(sessionKey)
        val submitted = try {
            // A missing session, a false return or any other exception all count as not submitted;
            // cancellation is rethrown so the coroutine still stops.
            session?.submitToken(request) ?: false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }

        val delegateResult = if (submitted) {
            HSBotDefenderChallengeResult.SOLVED
        } else {
            HSBotDefenderChallengeResult.CANCELLED
        }

        // The delegate callbacks and block completion run on the main looper rather than on the
        // coroutine's thread.
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post {
            notifyDelegate(submitted, sessionKey, delegateResult)
        }
    }
}
