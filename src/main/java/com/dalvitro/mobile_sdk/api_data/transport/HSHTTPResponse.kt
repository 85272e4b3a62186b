/*
 * Holds one HTTP response as a status code and raw body bytes, and decodes the text only when
 * asked. A Kotlin array compares by reference, so equals, hashCode and toString are written by
 * hand to use the array's contents, and two responses with the same code and bytes are equal.
 */
package com.dalvitro.mobile_sdk.api_data.transport

import java.nio.charset.StandardCharsets

internal class HSHTTPResponse(
    val statusCode: Int,
    val body: ByteArray
) {
    /**
     * Malformed UTF-8 sequences decode to replacement characters rather than throwing.
     */
    fun bodyText(): String = String(body, StandardCharsets.UTF_8)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is HSHTTPResponse) return false

        if (statusCode != other.statusCode) return false
        // contentEquals compares element by element; == on two arrays would compare references.
        if (!body.contentEquals(other.body)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = statusCode.hashCode()
        // contentHashCode hashes the bytes, so arrays with the same contents give the same hash.
        result = 31 * result + body.contentHashCode()
        return result
    }

    override fun toString(): String {
        // contentToString prints every byte as a number, so "Hi" shows as [72, 105] and a large
        // body gives a long string.
        return "HSHTTPResponse(statusCode=$statusCode, body=${body.contentToString()})"
    }
}
