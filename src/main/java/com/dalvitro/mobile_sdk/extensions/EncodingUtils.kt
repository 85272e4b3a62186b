/*
 * String encoding helpers: Base64 without line breaks, and a per-character XOR with an integer
 * key.
 */
@file:JvmName("EncodingUtils")

package com.dalvitro.mobile_sdk.extensions

import android.os.Build
import java.util.Base64

internal fun String.encodeBase64(): String {
    // Above API 26 java.util.Base64 is used; otherwise Android's Base64 with NO_WRAP, so neither
    // path adds line breaks.
    return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
        Base64.getEncoder().encodeToString(this.toByteArray())
    } else {
        android.util.Base64.encode(this.toByteArray(), android.util.Base64.NO_WRAP).let(::String)
    }
}

internal fun String.xorEncode(key: Int): String {
    return mapIndexed { _, char ->
        (char.code xor key).toChar()
    }.joinToString("")
}
