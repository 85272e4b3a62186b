/*
 * Carries a named React Native event, with an optional map payload, to the view identified by its
 * surface and view ids.
 */
package com.dallatro

import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class SparkleBannerEvent(
    surfaceId: Int,
    viewId: Int,
    private val name: String,
    private val payload: WritableMap?
) : Event<SparkleBannerEvent>(surfaceId, viewId) {

    /**
     * Returns the name and payload exactly as passed to the constructor.
     */
    override fun getEventName(): String = name
    override fun getEventData(): WritableMap? = payload
    // Events are never merged with one another
    override fun canCoalesce(): Boolean = false
}
