/*
 * Returns a copy of one key's samples and puts an empty list in its place, so each sample is
 * returned once. An unknown key gives an empty list.
 */
package com.dalvitro.mobile_sdk.detections.device.motion_interception

internal class SampleDrainer(private val key: String) {
    suspend operator fun invoke(): ArrayList<OrientationSample> {
        val results = arrayListOf<OrientationSample>()
        try {
            val samples = MotionInterceptor.samplesByKey[key] ?: return results
            results.addAll(samples)
            MotionInterceptor.samplesByKey[key] = arrayListOf()
        } catch (e: Exception) {
            // Any exception is silently ignored
        }
        return results
    }
}
