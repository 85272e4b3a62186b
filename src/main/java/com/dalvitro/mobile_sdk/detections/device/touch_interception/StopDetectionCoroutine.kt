/*
 * Stops detection unless already READY: cancels the idle timer, empties every key's touches and
 * drained markers, closes the event channel, then marks READY.
 */
package com.dalvitro.mobile_sdk.detections.device.touch_interception

internal class StopDetectionCoroutine {

    suspend operator fun invoke() {
        val state = TouchInterceptor.state
        if (state.status == InterceptorStatus.READY) return
        try {
            TouchInterceptor.timer?.cancel()
        } catch (e: Exception) {
            // ignore the error
        }
        TouchInterceptor.timer = null

        // clear the touches of every key
        for (key: String in state.touchesByKey.keys) {
            state.touchesByKey[key] = ArrayList()
        }
        state.lastDrained.clear()
        // Later sends fail here and the sender recycles those events.
        TouchInterceptor.eventChannel!!.close()
        state.status = InterceptorStatus.READY
    }
}
