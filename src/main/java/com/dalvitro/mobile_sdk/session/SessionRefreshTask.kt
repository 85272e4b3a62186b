/*
 * A timer task that starts a scheduled token update for every known session once enough time has
 * passed since the last event. The time check and the timestamp reset happen together under the
 * sessions lock. Each session then dispatches the update in its own scope, and only after its
 * initialization succeeds.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiRequestType
import kotlinx.coroutines.launch
import java.util.TimerTask
import kotlin.concurrent.withLock

internal class SessionRefreshTask : TimerTask() {
    override fun run() {
        val shouldRefresh = SdkController.sessionsLock.withLock {
            val currentTime = System.currentTimeMillis()
            val timeSinceLastEvent = currentTime - SdkController.lastEventTime
            val refreshInterval = 300000L
            // Refresh once 95% of the interval has elapsed
            val refreshThreshold = refreshInterval * 0.95

            // With the 300000 ms interval the threshold is 285000 ms, so a run 285 seconds after
            // the last event already refreshes.
            if (timeSinceLastEvent >= refreshThreshold) {
                // The reset happens inside the lock, so overlapping runs trigger the refresh only
                // once.
                SdkController.lastEventTime = currentTime
                true
            } else {
                false
            }
        }

        if (!shouldRefresh) return

        for (session in SdkController.sessions) {
            session.scope.launch {
                if (!session.awaitInitialization()) return@launch
                try {
                    session.dispatchApiEvent(ApiRequestType.TOKEN_SCHEDULED_UPDATE)
                } catch (e: Exception) {
                }
            }
        }
    }
}
