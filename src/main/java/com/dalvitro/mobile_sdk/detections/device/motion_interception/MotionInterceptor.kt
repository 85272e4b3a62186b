/*
 * Holds the shared state for motion collection. As the sensor listener, it turns accelerometer and
 * magnetic field events into readings and sends them through the channel. Readings are applied on
 * a one-thread dispatcher: SensorValueWriter fills gravity or geomagnetic, updateOrientation turns
 * both into angles, and recordSamples appends them to a bounded history for each registered key.
 */
package com.dalvitro.mobile_sdk.detections.device.motion_interception

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import com.dalvitro.mobile_sdk.session.SdkController

import java.util.Date

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal object MotionInterceptor : SensorEventListener {
    lateinit var sensorManager: SensorManager
    lateinit var eventChannel: Channel<SensorReading>

    /**
     * It is read in onSensorChanged and set by SensorRegistrar inside a coroutine, and these can
     * run on different threads.
     */
    @Volatile
    var collecting = false

    /**
     * limitedParallelism(1) runs one task at a time, so the collector's writes to the arrays below
     * never overlap.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val sensorDispatcher = Dispatchers.Default.limitedParallelism(1)
    val sensorScope = CoroutineScope(sensorDispatcher)
    val sensorReady = CompletableDeferred<Unit>()

    val gravity = FloatArray(3)
    val geomagnetic = FloatArray(3)
    val rotationMatrix = FloatArray(9)
    val orientation = FloatArray(3)
    val samplesByKey = hashMapOf<String, ArrayList<OrientationSample>>()

    // lateinit state can only be checked from inside this object
    val isSensorManagerInitialized: Boolean
        get() = ::sensorManager.isInitialized

    val isEventChannelInitialized: Boolean
        get() = ::eventChannel.isInitialized

    // Appends the current orientation in degrees to every key's samples, keeping the last 50
    fun recordSamples() {
        // Converts radians to whole degrees, truncating toward zero. For example, 0.5 rad is 28.65
        // degrees and becomes 28.
        val pitchDeg = (orientation[1] * 180f / Math.PI).toInt()
        val rollDeg = (orientation[2] * 180f / Math.PI).toInt()
        val azimuthDeg = (orientation[0] * 180f / Math.PI).toInt()

        samplesByKey.forEach { (key, list) ->
            val last = list.lastOrNull()
            // A sample identical to the key's last one is skipped, so a motionless device adds
            // nothing.
            val isUnchanged = last != null &&
                    last.pitch == pitchDeg &&
                    last.roll == rollDeg &&
                    last.azimuth == azimuthDeg
            if (!isUnchanged) {
                list.add(
                    OrientationSample(
                        (Date().time - SdkController.createdAt.time),
                        pitchDeg,
                        rollDeg,
                        azimuthDeg
                    )
                )
                // With 52 entries the excess is 2 and the two oldest are removed, leaving 50.
                // Below 50 the excess is 0.
                val excess = maxOf(list.size - 50, 0)
                repeat(excess) { list.removeAt(0) }
                samplesByKey[key] = list
            }
        }
    }

    /**
     * Builds the rotation matrix from the latest gravity and geomagnetic vectors. Only on success
     * does it fill orientation with azimuth, pitch and roll in radians. On false, the caller skips
     * sampling.
     */
    fun updateOrientation(): Boolean {
        val success = SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)
        if (!success) return false
        SensorManager.getOrientation(rotationMatrix, orientation)
        return true
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Events are ignored until collecting is set. The three values are copied before the
        // launch because the framework may reuse the SensorEvent object.
        if (!collecting) return
        val reading = SensorReading(event.sensor.type, event.values[0], event.values[1], event.values[2])
        sensorScope.launch { EventSender(reading)() }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
