/*
 * Pushes one sensor reading into the shared channel, and does nothing until SensorRegistrar has
 * created that channel.
 */
package com.dalvitro.mobile_sdk.detections.device.motion_interception

internal class EventSender(private val event: SensorReading) {
    suspend operator fun invoke() {
        try {
            if (!MotionInterceptor.isEventChannelInitialized) return
            MotionInterceptor.eventChannel.send(event)
        } catch (e: Exception) {
            // Any exception is silently ignored
        }
    }
}
