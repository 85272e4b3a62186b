/*
 * Outcome reported for a challenge: solved or cancelled.
 */
package com.dalvitro.mobile_sdk.main

enum class HSBotDefenderChallengeResult {
    SOLVED,
    CANCELLED
}
