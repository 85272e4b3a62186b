/*
 * Builds one log upload: it copies the given key-value pairs into a JSON object, gathers device
 * and app detection data, and hands all of it to ClientErrorReporter on the IO dispatcher. It
 * depends on LogSubmitter.logEndpoint and SdkController.application being set beforehand.
 */
package com.dalvitro.mobile_sdk.logger

import com.dalvitro.mobile_sdk.api_data.ApiClient
import com.dalvitro.mobile_sdk.api_data.ClientErrorReporter
import com.dalvitro.mobile_sdk.detections.app.AppCheckProvider
import com.dalvitro.mobile_sdk.detections.device.DetectionOptions
import com.dalvitro.mobile_sdk.detections.device.DeviceInfoCollector
import com.dalvitro.mobile_sdk.session.SdkController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LogSubmitJob(private val params: HashMap<String, String>) {
    suspend fun run() {
        // Without an endpoint or an application the job returns silently, and these logs are
        // dropped.
        val logEndpoint = LogSubmitter.logEndpoint ?: return
        val application = SdkController.application ?: return

        val logs = JSONObject()
        for (i in params) logs.putOpt(i.key, i.value)

        val deviceInfo = DeviceInfoCollector(null, DetectionOptions()).collectDeviceInfo(application)
        val appDetection = AppCheckProvider.getAppInfo(application)

        try {
            val apiClient = ApiClient()
            withContext(Dispatchers.IO) {
                ClientErrorReporter(apiClient, logEndpoint, logs.toString(), false, deviceInfo, appDetection).report()
            }
        } catch (e: Exception) {
            e.toString()
        }
    }
}
