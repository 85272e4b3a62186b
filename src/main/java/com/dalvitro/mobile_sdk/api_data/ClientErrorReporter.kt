/*
 * Builds a JSON error report holding the message, a crash flag, the SDK tag, the app id and device
 * details, then sends it as a query parameter of a GET request to the client error endpoint of the
 * app's own collector host.
 */
package com.dalvitro.mobile_sdk.api_data

import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.configurations.HeaderValue
import com.dalvitro.mobile_sdk.configurations.HttpMethod
import com.dalvitro.mobile_sdk.configurations.PayloadConstant
import com.dalvitro.mobile_sdk.detections.app.AppInfo
import com.dalvitro.mobile_sdk.detections.device.DeviceInfo
import java.net.URLEncoder
import org.json.JSONObject

internal class ClientErrorReporter(
	private val apiClient: ApiClient,
	private val appId: String,
	private val message: String,
	private val sdkCrash: Boolean,
	private val deviceInfo: DeviceInfo,
	private val appInfo: AppInfo,
) {
	suspend fun report() {
		val payloadObject = JSONObject().also {
			it.putOpt(PayloadConstant.MESSAGE.value, message)
			// The crash flag is sent as one of two string constants, not as a JSON boolean.
			it.putOpt(PayloadConstant.SDK_CRASH.value, if (sdkCrash) PayloadConstant.TRUE_VALUE.value else PayloadConstant.FALSE_VALUE.value)
			it.putOpt(PayloadConstant.TAG.value, HeaderValue.PX_USER_AGENT.value + DalviTro.sdkVersion())
			it.putOpt(PayloadConstant.APPID.value, appId)
			it.putOpt(PayloadConstant.SDK_VERSION.value, appInfo.sdkVersion)
			it.putOpt(PayloadConstant.DEVICE_MODEL.value, deviceInfo.deviceModel)
			it.putOpt(PayloadConstant.DEVICE_OS_VERSION.value, deviceInfo.androidVersion)
			it.putOpt(PayloadConstant.DEVICE_OS_NAME.value, PayloadConstant.ANDROID.value)
		}

		// The app id is placed into the host name, so each app id reports to its own collector
		// subdomain.
		val url = "https://" + "collector-%@.".replace("%@", appId) + "sdk-backend.example/api/v1/collector/clientError"
		// The whole JSON report is URL-encoded as UTF-8 into the R parameter; the G parameter is
		// always 0.
		val query = PayloadConstant.G.value + "=0" + "&" + PayloadConstant.R.value + "=${URLEncoder.encode(payloadObject.toString(), "UTF-8")}"
		val fullUrl = "$url?$query"

		val headers = hashMapOf<String, String>().also { hashMap ->
			hashMapOf(ConfigKey.USER_AGENT.value to (HeaderValue.PX_USER_AGENT.value + DalviTro.sdkVersion())).forEach {
				hashMap[it.key] = it.value
			}
		}

		// No proof of work is requested here, and the returned response is not read.
		apiClient.send(fullUrl, HttpMethod.GET, headers, null, false)
	}
}
