/*
 * Hands one MotionEvent to the collector's channel, recycling it itself whenever it is not
 * delivered: detection stopped, no channel, or a failed send.
 */
package com.dalvitro.mobile_sdk.detections.device.touch_interception

import android.view.MotionEvent

import java.util.concurrent.CancellationException

import kotlinx.coroutines.channels.ClosedSendChannelException

internal class SendTouchEventCoroutine(private val event: MotionEvent) {

    suspend operator fun invoke() {
        if (TouchInterceptor.state.status == InterceptorStatus.READY) {
            // detection is stopped, so the event is dropped
            event.recycle()
            return
        }

        try {
            // Suspends while the channel's ten slots are full; once delivered, the collector
            // recycles the event.
            TouchInterceptor.eventChannel?.send(event) ?: event.recycle()
        } catch (_: ClosedSendChannelException) {
            event.recycle()
        } catch (e: CancellationException) {
            event.recycle()
            throw e
        } catch (e: Exception) {
            event.recycle()
        }
    }
}
