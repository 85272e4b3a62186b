/*
 * Callback interface for an app's Bot Defender events: a blocked request, the challenge's outcomes
 * and new headers. Each call names the app id it concerns.
 */
package com.dalvitro.mobile_sdk.main

/**
 * Receives the Bot Defender events. The SDK calls it on the main thread.
 */
interface HSBotDefenderDelegate {
    fun botDefenderRequestBlocked(url: String?, appId: String)
    fun botDefenderChallengeSolved(appId: String)
    fun botDefenderChallengeCancelled(appId: String)
    fun botDefenderChallengeRendered(appId: String)
    fun botDefenderChallengeRenderFailed(appId: String)
    fun botDefenderDidUpdateHeaders(headers: HashMap<String, String>, appId: String)
}
