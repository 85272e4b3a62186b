/*
 * Reads a collector reply into typed fields once, during construction. A missing string key gives
 * "" from optString, which ifEmpty turns into null, and the boolean and vidTtl fields are null
 * when their key is absent. A present boolean or vidTtl key that can't be converted, or a tokens
 * element that isn't an object or lacks type or value, throws JSONException and fails the whole
 * parse.
 */
package com.dalvitro.mobile_sdk.models

import org.json.JSONObject

/**
 * The collector's reply. Every key is optional except that the JSON must be an object:
 * {"vid", "sessionId", "invalidAppId", "vidParentDomain", "vidTtl" (epoch ms), "hid", "hidParentDomain",
 *  "webRootDomains": [..], "serverTimeSync", "tokens": [{"type", "value"}], "challenge": [10 strings]}
 */
class ConfigResponse(json: JSONObject) {
    val vid: String? = json.optString("vid").ifEmpty { null }
    val sessionId: String? = json.optString("sessionId").ifEmpty { null }
    val invalidAppId: Boolean = json.optBoolean("invalidAppId", false)
    val vidParentDomain: Boolean? = if (json.has("vidParentDomain")) json.getBoolean("vidParentDomain") else null
    val vidTtl: Long? = if (json.has("vidTtl")) json.getLong("vidTtl") else null
    val hid: String? = json.optString("hid").ifEmpty { null }
    val hidParentDomain: Boolean? = if (json.has("hidParentDomain")) json.getBoolean("hidParentDomain") else null
    /**
     * toSet drops duplicates and keeps first-seen order; no array gives null, unlike [] which
     * gives an empty set.
     */
    val webRootDomains: Set<String>? = json.optJSONArray("webRootDomains")?.let { array ->
        (0 until array.length()).map { array.getString(it) }.toSet()
    }
    val serverTimeSync: String? = json.optString("serverTimeSync").ifEmpty { null }
    /**
     * Never null: without a tokens array the list is simply empty.
     */
    val tokens: ArrayList<PrefixedValue> = ArrayList<PrefixedValue>().also { list ->
        json.optJSONArray("tokens")?.let { array ->
            for (i in 0 until array.length()) {
                val token = array.getJSONObject(i)
                list.add(PrefixedValue(token.getString("type"), token.getString("value")))
            }
        }
    }
    val challenge: ConfigRecord? = json.optJSONArray("challenge")?.let { array ->
        ConfigRecord((0 until array.length()).map { array.getString(it) })
    }
}
