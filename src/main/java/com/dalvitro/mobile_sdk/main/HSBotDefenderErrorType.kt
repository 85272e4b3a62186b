/*
 * Error kinds that HSBotDefender maps to and from px_error bodies.
 */
package com.dalvitro.mobile_sdk.main

enum class HSBotDefenderErrorType {
    UNKNOWN,
    REQUEST_WAS_BLOCKED,
    CHALLENGE_WAS_SOLVED,
    CHALLENGE_WAS_CANCELLED
}
