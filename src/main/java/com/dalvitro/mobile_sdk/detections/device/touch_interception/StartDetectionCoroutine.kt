package com.dalvitro.mobile_sdk.detections.device.touch_interception

import com.dalvitro.mobile_sdk.detections.session.ActivityDurationTracker
import com.dalvitro.mobile_sdk.detections.session.SessionEvent
import com.dalvitro.mobile_sdk.session.SdkController

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class StartDetectionCoroutine {

    suspend operator fun invoke() {
        val state = TouchInterceptor.state
        // Already running: a second consumer would be launched on a new channel.
        if (state.status == InterceptorStatus.RUNNING) return

        TouchInterceptor.reportTouchState()
        TouchInterceptor.setPhase(InterceptorPhase.WAITING_FOR_TOUCHES)

        // Capacity 10: send suspends once ten events are waiting for the consumer.
        TouchInterceptor.eventChannel = Channel(10)

        // consume the events in a separate scope on the default dispatcher
        CoroutineScope(Dispatchers.Default).launch {
            // The loop ends when StopDetectionCoroutine closes the channel, after the buffered
            // events are delivered.
            TouchInterceptor.eventChannel!!.consumeEach {
                try {
                    // process each event on the interceptor's dispatcher
                    withContext(TouchInterceptor.dispatcher) {
                        // Events still buffered after a stop are skipped here but still recycled
                        // by the finally block.
                        if (state.status == InterceptorStatus.READY) {
                            return@withContext
                        }

                        try {
                            var newPhase: InterceptorPhase? = null
                            for (key: String in state.touchesByKey.keys) {
                                try {
                                    val touchesList = state.touchesByKey[key] ?: continue

                                    // A request may have drained the list since: its last touch still counts.
                                    val lastEvent = touchesList.lastOrNull() ?: state.lastDrained[key]
                                    if (lastEvent != null) {
                                        // skip a touch at the same position as the last recorded one
                                        // Coordinates are truncated to whole pixels, so 10.2 and
                                        // 10.9 count as the same spot.
                                        if (lastEvent.x == it.x.toInt() && lastEvent.y == it.y.toInt()) continue
                                    }
                                    // time is milliseconds since the session was created, cast to
                                    // Int.
                                    touchesList.add(TouchEvent(
                                        x = it.x.toInt(),
                                        y = it.y.toInt(),
                                        time = (Date().time - SdkController.createdAt.time).toInt()
                                    ))

                                    // resizing to 10 in a rotating fashion: if the size is larger than 10, just
                                    // reduce the size back to 10 by removing from the start of the list

                                    for (i in 1..maxOf(touchesList.size - 10, 0)) {
                                        // Runs size - 10 times: 11 entries remove one; at 10 or
                                        // fewer the range 1..0 is empty.
                                        touchesList.removeAt(0)
                                    }

                                    state.touchesByKey[key] = touchesList

                                    TouchInterceptor.reportTouchState()
                                    // newPhase is overwritten per key, so the last matching key in
                                    // iteration order decides the phase.
                                    if (touchesList.size == 1) {
                                        newPhase = InterceptorPhase.RECEIVED_FIRST_TOUCH
                                    }
                                    if (touchesList.size == 10) {
                                        newPhase = InterceptorPhase.CAPACITY_IS_FULL
                                    }
                                } catch (e: Exception) {
                                    // proceed to next key
                                }
                            }
                            if (newPhase != null) {
                                TouchInterceptor.setPhase(newPhase)
                            }
                            // Counted as a user touch even when every key skipped the event as a
                            // repeat.
                            ActivityDurationTracker.startEvent(event = SessionEvent.UserTouch)
                        } catch (e: Exception) {
                            // unexpected exception in the touch-processing code - we should not crash and terminate the app because of this
                        }
                    }
                } finally {
                    // recycle the MotionEvent once it has been processed
                    it.recycle()
                }
            }
        }
        // Once no longer READY, SendTouchEventCoroutine forwards events instead of dropping them.
        state.status = InterceptorStatus.RUNNING
    }
}
