package com.dalvitro.mobile_sdk.business_logic

import com.dalvitro.mobile_sdk.detections.device.DeviceInfo
import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore
import com.dalvitro.mobile_sdk.models.ClientPayload
import com.dalvitro.mobile_sdk.session.SessionState
import io.ktor.util.encodeBase64
import kotlin.experimental.xor

class SessionBuilder {
    suspend fun buildSession(session: SessionState, device: DeviceInfo): ClientPayload {
        // Visitor values are read under this session's app id.
        val vid = LocalDataStore.getString(LocalDataKey.VID, session.appId)
        val vidTtl = LocalDataStore.getLong(LocalDataKey.VID_TTL, session.appId)
        val vidParentDomain = LocalDataStore.getBoolean(LocalDataKey.VID_PARENT_DOMAIN, session.appId)
        // osVersion, deviceFingerprint, dataAllowed, visitor id/ttl/parent flag, hid and its flag
        return ClientPayload(
            device.androidVersion,
            device.deviceId,
            session.policy.doctorAppPolicy.enabled,
            vid,
            vidTtl,
            vidParentDomain,
            session.humanSession,
            session.hidParentDomain
        )
    }

    companion object {
        // XORs the UTF-8 bytes of the text with the repeating key and returns the result as Base64.
        @JvmStatic
        fun xorEncodeBase64(text: String, key: String): String {
            val textBytes = text.toByteArray()
            val keyBytes = key.toByteArray()
            // Key bytes repeat: a 5-byte text with a 2-byte key uses key bytes 0,1,0,1,0. An empty
            // key makes the modulo divide by zero and throw, unless the text is also empty.
            val ans = ByteArray(textBytes.size) { textBytes[it] xor keyBytes[it % keyBytes.size] }
            // The output has as many bytes as the text, so empty text gives an empty Base64
            // string.
            return ans.encodeBase64()
        }
    }
}
