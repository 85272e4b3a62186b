/*
 * When the timer fires, cancels and clears the session's retry timer while holding the session's
 * lock, then flushes pending events.
 */
package com.dalvitro.mobile_sdk.session

import java.util.TimerTask
import kotlinx.coroutines.launch

internal class TimerCancelTask(private val session: SessionManager) : TimerTask() {
    override fun run() {
        session.scope.launch {
            synchronized(session) {
                session.retryTimer?.cancel()
                session.retryTimer = null
            }
            session.flushPendingEvents()
        }
    }
}
