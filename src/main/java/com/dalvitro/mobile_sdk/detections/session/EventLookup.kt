/*
 * Finds the SessionEvent whose name matches exactly, or null if none does.
 */
package com.dalvitro.mobile_sdk.detections.session

object EventLookup {
    fun findEvent(name: String): SessionEvent? =
        SessionEvent.all.firstOrNull { it.name == name }
}
