/*
 * Looks up the system sensor manager once, then completes the sensorReady signal that
 * SensorRegistrar awaits before it uses the manager.
 */
package com.dalvitro.mobile_sdk.detections.device.motion_interception

import android.app.Application
import android.content.Context
import android.hardware.SensorManager

internal class InitSensorManager(private val application: Application) {
    suspend operator fun invoke() {
        try {
            if (!MotionInterceptor.isSensorManagerInitialized) {
                MotionInterceptor.sensorManager =
                    application.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            }
        } catch (e: Exception) {
            // Any exception is silently ignored
        } finally {
            // This runs in finally, so the signal completes even if the lookup throws and
            // SensorRegistrar's await does not hang. SensorRegistrar then finds no manager and
            // returns.
            if (!MotionInterceptor.sensorReady.isCompleted) {
                MotionInterceptor.sensorReady.complete(Unit)
            }
        }
    }
}
