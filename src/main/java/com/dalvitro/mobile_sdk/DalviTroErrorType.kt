/*
 * Lists the SDK's error kinds and gives each a fixed, readable text through message. The when
 * covers every constant with no else branch, so adding a constant without a text fails to compile.
 */
package com.dalvitro.mobile_sdk

/**
 * The errors the SDK throws, each as an Exception whose message is [message].
 */
enum class DalviTroErrorType {
    START_WAS_NOT_CALLED,
    MISSING_APP_ID,
    WEB_ROOT_DOMAIN_IS_NOT_VALID,
    START_CALLED_MORE_THAN_ONCE,
    AUTOMATIC_INTERCEPTOR_IS_NOT_CONFIGURED_CORRECTLY,
    INVALID_BLOCK_METADATA,
    INVALID_APP_ID,
    INTERNAL_ERROR;

    fun message(): String = when (this) {
        // This one kind also covers a lookup by an app id that has no session, not only a missing
        // start call.
        START_WAS_NOT_CALLED -> "DalviTro.start was not called, or no session matches the app id"
        MISSING_APP_ID -> "Missing app id"
        WEB_ROOT_DOMAIN_IS_NOT_VALID -> "A web root domain is not valid"
        START_CALLED_MORE_THAN_ONCE -> "DalviTro.start was called more than once"
        AUTOMATIC_INTERCEPTOR_IS_NOT_CONFIGURED_CORRECTLY -> "The automatic interceptor needs intercepted domains for every app id"
        INVALID_BLOCK_METADATA -> "Invalid block metadata"
        INVALID_APP_ID -> "Invalid app id"
        INTERNAL_ERROR -> "Internal error"
    }
}
