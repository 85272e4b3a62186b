/*
 * Turns one JSON object into an InterceptionEvent, or returns null when the state names no
 * RenderState.
 */
package com.dalvitro.mobile_sdk.web_view_interception

import org.json.JSONObject

internal object InterceptionEventParser {
    /**
     * Reads an event {"state": "START"|"END"|"RENDERED"|"NOT_RENDERED", "url": app id, "data": ".."};
     * null when the state is missing or unknown.
     */
    fun fromJson(json: JSONObject): InterceptionEvent? {
        // The match is exact and case-sensitive: "rendered" gives null, and a missing key gives
        // "", which matches nothing.
        val state = RenderState.entries.firstOrNull { it.name == json.optString("state") } ?: return null
        // isNull is true for an absent key and for JSON null, so both give a null url.
        val url = if (json.isNull("url")) null else json.optString("url")
        return InterceptionEvent(state, url, json.optString("data"))
    }
}
