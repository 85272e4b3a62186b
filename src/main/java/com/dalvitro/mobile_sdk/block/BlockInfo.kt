/*
 * Reads every field of a block response from the JSON once, at construction. optString gives an
 * empty string for an absent key, and ifEmpty turns that into null, so an absent key and an empty
 * value read the same.
 */
package com.dalvitro.mobile_sdk.block

import org.json.JSONObject

/**
 * A block response: {"action": .., "appId": .., "label": .., "page": the challenge HTML page}.
 * A null action means the JSON is not a block.
 */
class BlockInfo(json: JSONObject) {
    val action: String? = json.optString("action").ifEmpty { null }
    val appId: String? = json.optString("appId").ifEmpty { null }
    val label: String? = json.optString("label").ifEmpty { null }
    private val page: String? = json.optString("page").ifEmpty { null }

    /** The whole HTML page of the challenge; null when the block carries none. */
    fun pageName(): String? = page
}
