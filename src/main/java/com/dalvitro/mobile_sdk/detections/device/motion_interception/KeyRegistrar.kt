/*
 * Adds an empty sample list for each key not yet present, so recordSamples starts filling it.
 * Existing keys keep their samples.
 */
package com.dalvitro.mobile_sdk.detections.device.motion_interception

internal class KeyRegistrar(private val keys: ArrayList<String>) {
    suspend operator fun invoke() {
        keys.forEach { key ->
            if (!MotionInterceptor.samplesByKey.keys.contains(key)) {
                MotionInterceptor.samplesByKey[key] = arrayListOf()
            }
        }
    }
}
