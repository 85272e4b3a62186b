/*
 * measureResume bumps a stored per-app resume counter. It pairs the count from before the bump
 * with the milliseconds elapsed since the companion's start time was captured at class
 * initialization.
 */
package com.dalvitro.mobile_sdk.detections.usage

import android.content.Context
import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore
import com.dalvitro.mobile_sdk.session.SessionState
import java.util.Date

class ResumeTracker {

    companion object {
        private val startTimeMillis = Date().time
    }

    suspend fun measureResume(context: Context, sessionState: SessionState): UsageData {
        val resumeCounter = incrementResumeCounter(sessionState)
        val durationMillis = Date().time - startTimeMillis
        return UsageData(resumeCounter, durationMillis.toInt())
    }

    private suspend fun incrementResumeCounter(sessionState: SessionState): Int {
        val currentCount = LocalDataStore.getInt(LocalDataKey.RESUME_COUNTER, sessionState.appId) ?: 0

        val newCount = currentCount + 1

        LocalDataStore.setInt(newCount, LocalDataKey.RESUME_COUNTER, sessionState.appId)

        // Returns the pre-increment value, so the first call yields 0 while storing 1.
        return currentCount
    }
}
