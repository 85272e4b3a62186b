/*
 * Consumes readings from the shared channel until it is closed, and writes each one on the
 * single-threaded sensor dispatcher, one at a time.
 */
package com.dalvitro.mobile_sdk.detections.device.motion_interception

import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.consumeEach

internal class EventCollector {
    suspend operator fun invoke() {
        MotionInterceptor.eventChannel.consumeEach { event ->
            withContext(MotionInterceptor.sensorDispatcher) {
                SensorValueWriter(event).invoke()
            }
        }
    }
}
