/*
 * Takes out one key's stored touches and empties its list; an untracked key gives an empty result.
 */
package com.dalvitro.mobile_sdk.detections.device.touch_interception

internal class DrainTouchesCoroutine(private val key: String) {

    suspend operator fun invoke(): ArrayList<TouchEvent> {
        val touches = ArrayList<TouchEvent>()
        val state = TouchInterceptor.state
        state.touchesByKey[key]?.let{
            touches.addAll(it)
            // Lets the touch collector still skip a repeat of this position.
            it.lastOrNull()?.let { last -> state.lastDrained[key] = last }
            state.touchesByKey[key] = ArrayList()
        }
        return touches
    }
}
