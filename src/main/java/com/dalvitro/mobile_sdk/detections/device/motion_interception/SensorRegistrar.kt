/*
 * Waits for InitSensorManager's signal. On the first call it creates the event channel, sets
 * collecting and starts the collector. It then registers the interceptor for the accelerometer and
 * magnetic field sensors.
 */
package com.dalvitro.mobile_sdk.detections.device.motion_interception

import android.hardware.Sensor
import android.hardware.SensorManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal class SensorRegistrar {
    suspend operator fun invoke() {
        MotionInterceptor.sensorReady.await()
        if (!MotionInterceptor.isSensorManagerInitialized) return

        // This guard keeps later calls from replacing the channel or starting a second collector.
        // The channel is assigned before collecting turns true.
        if (!MotionInterceptor.collecting) {
            // Holds 50 readings. When the buffer is full the oldest is dropped, so send never
            // waits.
            MotionInterceptor.eventChannel = Channel(50, BufferOverflow.DROP_OLDEST)
            MotionInterceptor.collecting = true
            CoroutineScope(Dispatchers.Default).launch { EventCollector()() }
        }

        // If the device lacks this sensor, getDefaultSensor returns null and registration is
        // skipped.
        MotionInterceptor.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            MotionInterceptor.sensorManager.registerListener(
                MotionInterceptor,
                it,
                SensorManager.SENSOR_DELAY_NORMAL,
                SensorManager.SENSOR_DELAY_UI
            )
        }
        MotionInterceptor.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.let {
            MotionInterceptor.sensorManager.registerListener(
                MotionInterceptor,
                it,
                SensorManager.SENSOR_DELAY_NORMAL,
                SensorManager.SENSOR_DELAY_UI
            )
        }
    }
}
