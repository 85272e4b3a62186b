package com.dalvitro.mobile_sdk.detections.device.motion_interception

/** An orientation sample: ms since the session manager was created, and degrees. */
data class OrientationSample(val timeMs: Long, val pitch: Int, val roll: Int, val azimuth: Int)

/** A raw accelerometer or magnetic field reading. */
data class SensorReading(val sensorType: Int, val x: Float, val y: Float, val z: Float)
