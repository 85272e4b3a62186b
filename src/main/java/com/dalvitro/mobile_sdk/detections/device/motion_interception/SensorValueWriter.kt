/*
 * Applies one reading: stores its vector in the matching array, recomputes orientation, and
 * records samples when that succeeds.
 */
package com.dalvitro.mobile_sdk.detections.device.motion_interception

import android.hardware.Sensor

internal class SensorValueWriter(private val event: SensorReading) {
    suspend operator fun invoke() {
        try {
            val targetArray = when (event.sensorType) {
                Sensor.TYPE_ACCELEROMETER -> MotionInterceptor.gravity
                Sensor.TYPE_MAGNETIC_FIELD -> MotionInterceptor.geomagnetic
                else -> null
            }
            // Other sensor types change no array, but orientation is still recomputed from the
            // stored values.
            if (targetArray != null) {
                targetArray[0] = event.x
                targetArray[1] = event.y
                targetArray[2] = event.z
            }
            if (MotionInterceptor.updateOrientation()) {
                MotionInterceptor.recordSamples()
            }
        } catch (e: Exception) {
            // Any exception is silently ignored
        }
    }
}
