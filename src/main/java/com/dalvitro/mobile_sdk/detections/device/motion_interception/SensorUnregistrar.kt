/*
 * Stops listener delivery, then closes the channel so that EventCollector's consumeEach loop ends.
 */
package com.dalvitro.mobile_sdk.detections.device.motion_interception

import kotlinx.coroutines.channels.Channel

internal class SensorUnregistrar(private val eventChannel: Channel<SensorReading>) {
    suspend operator fun invoke() {
        MotionInterceptor.sensorManager.unregisterListener(MotionInterceptor)
        eventChannel.close()
    }
}
