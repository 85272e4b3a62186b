/*
 * Runs one detection pass for a session: it collects device info under the given options, app info
 * and resume usage from the context, then bundles them with the current time into a
 * DetectionResult that is also kept as the latest result.
 */
package com.dalvitro.mobile_sdk.detections

import android.content.Context
import com.dalvitro.mobile_sdk.detections.app.AppCheckProvider
import com.dalvitro.mobile_sdk.detections.device.DeviceInfoCollector
import com.dalvitro.mobile_sdk.detections.device.DetectionOptions
import com.dalvitro.mobile_sdk.detections.usage.ResumeTracker
import com.dalvitro.mobile_sdk.session.SessionState
import java.util.Date

internal class DetectionRunner(private val context: Context) {
    /**
     * Volatile so that a read from another thread sees the result stored by the most recent detect
     * call.
     */
    @Volatile
    var lastResult: DetectionResult? = null
        private set

    suspend fun detect(session: SessionState, options: DetectionOptions): DetectionResult {
        val deviceInfo = DeviceInfoCollector(session, options).collectDeviceInfo(context)
        val appCheckProvider = AppCheckProvider()
        val appCheck = AppCheckProvider.getAppInfo(context)
        val usage = ResumeTracker().measureResume(context, session)
        val result = DetectionResult(
            device = deviceInfo,
            appInfo = appCheck,
            usage = usage,
            timestamp = Date(),
        )
        lastResult = result
        return lastResult!!
    }
}
