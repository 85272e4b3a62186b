/*
 * Computes hashedId as the uppercase hex SHA-1 of the salt, the device ID and platformPrefix
 * joined in that order, entirely in the constructor.
 */
package com.dalvitro.mobile_sdk.detections.device

import java.security.MessageDigest

class DeviceIdentifier(val deviceId: String, salt: String) {

    val hashedId: String
    /**
     * For "ab-12-x" this is "AB"; an ID without a dash yields the whole ID uppercased.
     */
    val platformPrefix: String = deviceId.split("-").first().uppercase()

    init {
        val key: String = salt + deviceId + platformPrefix

        val digest: MessageDigest = MessageDigest.getInstance("SHA-1")
        val hashBytes: ByteArray = digest.digest(key.toByteArray())

        val sb: StringBuilder = StringBuilder(2 * hashBytes.size)
        for (byte in hashBytes) {
            sb.append("0123456789abcdef"[byte.toInt() shr 4 and 0xf])
            sb.append("0123456789abcdef"[byte.toInt() and 0xf])
        }

        this.hashedId = sb.toString().uppercase()
    }

}
