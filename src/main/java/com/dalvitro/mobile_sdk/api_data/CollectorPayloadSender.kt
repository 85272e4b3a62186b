/*
 * Posts one session payload to the app's mobile collector and turns the reply into a
 * ConfigResponse. The data from ApiClient.buildPayload is wrapped in a JSON array, XOR-encoded and
 * base64-encoded, and the encoded server time sync value is woven into it at positions derived
 * from the encoded uuid. The result and the session fields are sent as a URL-encoded form POST. A
 * reply that is not valid JSON is logged and rethrown as an internal error.
 */
package com.dalvitro.mobile_sdk.api_data

import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.DalviTroErrorType
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.configurations.HeaderValue
import com.dalvitro.mobile_sdk.configurations.HttpMethod
import com.dalvitro.mobile_sdk.configurations.PayloadConstant
import com.dalvitro.mobile_sdk.extensions.encodeBase64
import com.dalvitro.mobile_sdk.extensions.xorEncode
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import com.dalvitro.mobile_sdk.models.ConfigResponse
import java.net.URLEncoder
import org.json.JSONObject

internal class CollectorPayloadSender(
	private val apiClient: ApiClient,
	private val requestContext: ApiCall,
) {
	suspend fun send(): ConfigResponse {
		val collectorId: String = requestContext.params.session.appId
		val collectorUrl = "https://" + "collector-%@.".replace("%@", collectorId) + "sdk-backend.example/api/v1/collector/mobile"

		val data: JSONObject = ApiClient.buildPayload(apiClient, requestContext)
		val requestParams = requestContext.params
		val payload = "[$data]"
		val uuid: String = requestParams.uuid
		val sts: String = requestParams.session.serverTimeSync ?: ""

		// Interleaves the characters of the encoded timestamp into the encoded payload
		// at positions derived from the encoded uuid
		val encodedPayload: String = if (payload.isNotEmpty()) {
			val stsKey = sts.encodeBase64().xorEncode(10)
			val body = payload.xorEncode(50).encodeBase64()
			val bodyLength = body.length
			val uuidKey = uuid.encodeBase64().xorEncode(10)
			val positions = ArrayList<Int>()
			// The first pass finds the largest uuid product, which the second pass uses to scale
			// positions that fall outside the body.
			var maxProduct = -1
			for (index in 0 until stsKey.length) {
				// Row is index / uuidKey.length + 1, so uuidKey must have more characters than
				// that row or indexing throws; for example, with a 48-character key, index 50
				// gives row 2 and column uuidKey[2].
				val row = index / uuidKey.length + 1
				val column = uuidKey[if (index >= uuidKey.length) index % uuidKey.length else index]
				val product = uuidKey[row].code * column.code
				if (product > maxProduct) {
					maxProduct = product
				}
			}
			for (index in 0 until stsKey.length) {
				val row = index / uuidKey.length + 1
				val column = uuidKey[index % uuidKey.length]
				var position = uuidKey[row].code * column.code
				// Positions at or beyond the body length are scaled into 0..bodyLength-1; for
				// example, product 5000 with max 10000 and bodyLength 101 gives 50.
				if (position >= bodyLength) {
					position = (position.toFloat() / maxProduct * (bodyLength - 1) + 0).toInt()
				}
				// Colliding positions move forward until free, so every position is distinct.
				while (positions.contains(position)) {
					position++
				}
				positions.add(position)
			}
			val sortedPositions = positions.sorted()
			val stsChars = stsKey.toCharArray()
			val builder = StringBuilder()
			var start = 0
			for (index in 0 until stsKey.length) {
				// Subtracting the count of characters already inserted turns each sorted position
				// into a cut point in the original body, so each inserted character ends up at
				// position - 1 in the output; for example, positions [5, 9] cut at 4 and 7,
				// placing the characters at 4 and 8.
				builder.append(body.substring(start, sortedPositions[index] - index - 1))
				builder.append(stsChars[index])
				start = sortedPositions[index] - index - 1
			}
			builder.append(body.substring(start)).toString()
		} else {
			payload
		}

		val params = JSONObject().also {
			it.putOpt(PayloadConstant.PAYLOAD.value, encodedPayload)
			it.putOpt(PayloadConstant.UUID.value, requestParams.uuid)
			it.putOpt(PayloadConstant.APPID.value, requestParams.session.appId)
			it.putOpt(PayloadConstant.TAG.value, "mobile")
			it.putOpt(PayloadConstant.FTAG.value, "22")
			it.putOpt(PayloadConstant.STAG.value, DalviTro.sdkVersion())
			it.putOpt(PayloadConstant.STS.value, sts)
			val sid = requestParams.sid
			// An explicit sid on the request takes priority; otherwise the locked session id is
			// used if it exists.
			if (sid != null) {
				it.putOpt(PayloadConstant.SID.value, sid)
			} else {
				requestParams.session.lockedItems?.let { lockedItems ->
					it.putOpt(PayloadConstant.SID.value, lockedItems.sessionId)
				}
			}
			requestParams.vid?.let { vid ->
				it.putOpt(PayloadConstant.VID.value, vid)
			}
			requestParams.session.humanSession?.let { hid ->
				it.putOpt(PayloadConstant.HID.value, hid)
			}
			for ((key, value) in requestParams.session.customParameters) {
				// Custom parameter keys are renamed by replacing "custom_param" with the P
				// constant.
				it.putOpt(key.replace("custom_param", PayloadConstant.P.value), value)
			}
		}

		var formBody = ""
		// Fields are joined in the JSONObject's key order, and each value is URL-encoded as UTF-8.
		for (key in params.keys()) {
			if (formBody.isNotEmpty()) {
				formBody += "&"
			}
			formBody = formBody + key + "=" + URLEncoder.encode(params.get(key).toString(), "UTF-8")
		}

		val headers = hashMapOf<String, String>().also { hashMap ->
			hashMapOf(ConfigKey.USER_AGENT.value to (HeaderValue.PX_USER_AGENT.value + DalviTro.sdkVersion())).forEach {
				hashMap[it.key] = it.value
			}
			hashMap[ConfigKey.CONTENT_TYPE.value] = HeaderValue.CONTENT_TYPE_APPLICATION_FORM.value
		}

		// Proof of work is expected only when the payload's type is missing or empty, because
		// optString returns an empty string for a missing key.
		val isPowExpected = data.optString(PayloadConstant.TYPE.value) == ""
		val response = apiClient.send(collectorUrl, HttpMethod.POST, headers, formBody, isPowExpected)
		val responseText: String = response.bodyText()

		try {
			return ConfigResponse(JSONObject(responseText))
		} catch (e: Exception) {
			// The raw response text is logged before the generic error is thrown, so the cause is
			// kept only in the log.
			LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to decode token. response = $responseText", LogField.ERROR.value to (e.message ?: "<unknown exception>")))
			throw Exception(DalviTroErrorType.INTERNAL_ERROR.message())
		}
	}
}
