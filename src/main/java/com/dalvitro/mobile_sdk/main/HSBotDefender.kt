/*
 * Public bot-defense API over SdkController: it recognises block responses and hands them off,
 * produces the headers for outgoing requests, and converts between HSBotDefenderErrorType and the
 * JSON error bodies it writes. errorBody and errorType use the same three px_error strings, so a
 * body made by errorBody maps back to the same type. Block handling and custom parameters are
 * launched on coroutine scopes and finish after the call returns.
 */
package com.dalvitro.mobile_sdk.main

import com.dalvitro.mobile_sdk.DalviTro
import com.dalvitro.mobile_sdk.DalviTroErrorType
import com.dalvitro.mobile_sdk.business_logic.BlockResponseParser
import com.dalvitro.mobile_sdk.configurations.ConfigKey
import com.dalvitro.mobile_sdk.configurations.HeaderValue
import com.dalvitro.mobile_sdk.detections.session.ActivityDurationTracker
import com.dalvitro.mobile_sdk.detections.session.SessionEvent
import com.dalvitro.mobile_sdk.extensions.TextNormalizer
import com.dalvitro.mobile_sdk.session.BlockRequestLambda
import com.dalvitro.mobile_sdk.session.CustomParamFilterTask
import com.dalvitro.mobile_sdk.session.SdkController
import kotlinx.coroutines.launch
import org.json.JSONObject

object HSBotDefender {

    var delegate: HSBotDefenderDelegate? = null

    fun canHandleBlockResponse(response: String): Boolean {
        val block = BlockResponseParser.parseBlockResponse(response)
        // A response counts as handleable only when the parser returns a block that names an
        // appId.
        return block != null && block.appId != null
    }

    fun challengeReferenceId(): String? {
        return SdkController.sessionId
    }

    fun errorBody(type: HSBotDefenderErrorType): String {
        return when (type) {
            HSBotDefenderErrorType.REQUEST_WAS_BLOCKED ->
                JSONObject().putOpt("px_error", "The request was blocked by HUMAN").toString()
            HSBotDefenderErrorType.CHALLENGE_WAS_SOLVED ->
                JSONObject().putOpt("px_error", "The request was blocked by HUMAN; The user solved the challenge").toString()
            HSBotDefenderErrorType.CHALLENGE_WAS_CANCELLED ->
                JSONObject().putOpt("px_error", "The request was blocked by HUMAN; The challenge was cancelled").toString()
            HSBotDefenderErrorType.UNKNOWN -> ""
        }
    }

    /**
     * Malformed JSON, a missing px_error key or an unrecognised message all end in UNKNOWN. For
     * example, the empty string from errorBody(UNKNOWN) fails to parse and maps back to UNKNOWN.
     */
    fun errorType(response: String): HSBotDefenderErrorType {
        try {
            when (JSONObject(response).getString("px_error")) {
                "The request was blocked by HUMAN" ->
                    return HSBotDefenderErrorType.REQUEST_WAS_BLOCKED
                "The request was blocked by HUMAN; The user solved the challenge" ->
                    return HSBotDefenderErrorType.CHALLENGE_WAS_SOLVED
                "The request was blocked by HUMAN; The challenge was cancelled" ->
                    return HSBotDefenderErrorType.CHALLENGE_WAS_CANCELLED
            }
        } catch (_: Exception) {
        }
        return HSBotDefenderErrorType.UNKNOWN
    }

    /**
     * Returns true only when a session for the block's appId exists. Handling then runs
     * asynchronously on SdkController.scope, so it is not finished when this returns.
     */
    fun handleBlockResponse(
        response: String,
        url: String?,
        callback: ((HSBotDefenderChallengeResult) -> Unit)?
    ): Boolean {
        val block = BlockResponseParser.parseBlockResponse(response)
        if (block != null) {
            val session = SdkController.findSession(block.appId)
            if (session != null) {
                SdkController.scope.launch { BlockRequestLambda(session, block, url, callback).invokeSuspend() }
                return true
            }
        }
        return false
    }

    fun headersForURLRequest(appId: String?): HashMap<String, String> {
        try {
            SdkController.checkAppId(appId)
            ActivityDurationTracker.startEvent(SessionEvent.ApiRequest)
            // A failed appId check, a missing session or a session that returns no headers all
            // fall through to the fallback headers below.
            SdkController.findSession(appId)?.buildHeaders(true)?.let { return it }
        } catch (_: Exception) {
        }
        // Fallback headers when no session can provide them
        val nativeHeaders = hashMapOf(
            ConfigKey.PX_OS.value               to HeaderValue.PX_ANDROID_VALUE.value,
            ConfigKey.PX_MOBILE_SDK_VERSION.value to DalviTro.sdkVersion(),
            ConfigKey.PX_UUID.value             to SdkController.sessionId,
        )
        val vid = hashMapOf(ConfigKey.PX_AUTHORIZATION.value to HeaderValue.PX_AUTHORIZATION_NO_TOKEN.value)
        // Merges the two maps key by key. A key present in only one map keeps its single value,
        // because the null from the other map is filtered out. A key present in both with
        // different values gets both values joined by a comma and a space.
        val merged = (nativeHeaders.keys + vid.keys).associateWith { key ->
            setOf(nativeHeaders[key], vid[key]).filterNotNull().joinToString()
        }
        return TextNormalizer.normalizeValues(LinkedHashMap(merged))
    }

    fun setCustomParameters(parameters: HashMap<String, String>, appId: String?) {
        SdkController.checkAppId(appId)
        val session = SdkController.findSession(appId) ?: throw Exception(DalviTroErrorType.START_WAS_NOT_CALLED.message())
        // Copied so the launched task does not see later changes to the caller's map.
        val params = HashMap(parameters)
        session.scope.launch { CustomParamFilterTask(session, params).execute() }
    }

    /**
     * Suspending variant that returns whatever SdkController.solveChallenge reports.
     */
    suspend fun handleBlockResponse(response: String?, url: String?): HSBotDefenderChallengeResult {
        // A null response is passed on as an empty string.
        return SdkController.solveChallenge(response ?: "", url)
    }
}
