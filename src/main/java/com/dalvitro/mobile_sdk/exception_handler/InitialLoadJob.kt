/*
 * Sends a crash report that CrashReporter saved in an earlier session, then deletes it.
 * runInitialLoad holds CrashReporter.mutex for the whole read, send and delete, so an overlapping
 * call waits until the delete is done. isRunning is reset to false on each early exit and on
 * failure, but not after a successful send.
 */
package com.dalvitro.mobile_sdk.exception_handler

import android.content.Context
import com.dalvitro.mobile_sdk.api_data.ApiClient
import com.dalvitro.mobile_sdk.api_data.ClientErrorReporter
import com.dalvitro.mobile_sdk.configurations.ConfigConstants
import com.dalvitro.mobile_sdk.detections.app.AppCheckProvider
import com.dalvitro.mobile_sdk.detections.device.DetectionOptions
import com.dalvitro.mobile_sdk.detections.device.DeviceInfoCollector
import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Sends the crash report saved in a previous session, then clears it from storage.
 */
internal suspend fun runInitialLoad() {
    try {
        CrashReporter.mutex.withLock {
            val appId = CrashReporter.appId
            val application = CrashReporter.application
            if (appId == null || application == null) {
                CrashReporter.isRunning.set(false)
                // withLock is inline, so this returns from runInitialLoad, and the lock is
                // released on the way out.
                return
            }

            // A read failure counts as no saved report.
            val exceptionJSON: String? = try {
                val prefs = application.getSharedPreferences(
                    ConfigConstants.prefsName(appId),
                    Context.MODE_PRIVATE
                )
                prefs.getString(LocalDataKey.EXCEPTION.key, null)
            } catch (e: Exception) {
                null
            }

            if (exceptionJSON.isNullOrEmpty()) {
                CrashReporter.isRunning.set(false)
            } else {
                val deviceInfo = DeviceInfoCollector(null, DetectionOptions()).collectDeviceInfo(application)
                val appInfo = AppCheckProvider.getAppInfo(application)
                val apiClient = ApiClient()
                // Only the network report moves to Dispatchers.IO; device and app details are
                // gathered on the caller's dispatcher.
                withContext(Dispatchers.IO) {
                    ClientErrorReporter(apiClient, appId, exceptionJSON, true, deviceInfo, appInfo).report()
                }

                // If report throws, the outer catch runs instead and the saved JSON stays for the
                // next run.
                try {
                    val prefs = application.getSharedPreferences(
                        ConfigConstants.prefsName(appId),
                        Context.MODE_PRIVATE
                    )
                    prefs.edit().remove(LocalDataKey.EXCEPTION.key).commit()
                } catch (e: Exception) {
                }
            }
        }
    } catch (e: CancellationException) {
        // The flag is reset before rethrowing, so the coroutine still ends as cancelled.
        CrashReporter.isRunning.set(false)
        throw e
    } catch (e: Exception) {
        CrashReporter.isRunning.set(false)
    }
}
