/*
 * Turns accelerometer readings into a shake trigger. Each reading's magnitude is converted to g
 * units, and a reading above 1.7 g counts as a shake once at least 400 ms have passed since the
 * last one. A counted shake re-dispatches the last lifecycle event in the controller's state
 * store. This happens only when an activity is set and the controller exists and is not suspended.
 * The activity, the last shake time and the count are public fields that other code can read or
 * set.
 */
package com.dalvitro.mobile_sdk.extensions;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController;
import com.dalvitro.mobile_sdk.doctor_app.state.LifecycleEvent;
import com.dalvitro.mobile_sdk.doctor_app.ui.HSDoctorActivity;

public final class ShakeDetector implements SensorEventListener {
    public HSDoctorActivity activity;
    public long lastShakeTime;
    public int shakeCount;

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event != null) {
            try {
                float xAccel = event.values[0];
                float yAccel = event.values[1];
                float zAccel = event.values[2];
                float xGForce = xAccel / 9.80665F;
                float yGForce = yAccel / 9.80665F;
                float zGForce = zAccel / 9.80665F;

                // Example: a reading of (0, 0, 19.6133) m/s² gives 2.0 g, which is above the 1.7
                // threshold.
                float gForce = (float)Math.sqrt(zGForce * zGForce + (yGForce * yGForce + xGForce * xGForce));

                if (gForce > 1.7F) {
                    long currentTime = System.currentTimeMillis();

                    // Shakes closer than 400 ms to the previous one are ignored
                    if (lastShakeTime + 400 > currentTime) {
                        return;
                    }

                    // A gap of more than 1500 ms since the last shake resets the count before it
                    // is incremented.
                    if (lastShakeTime + 1500 < currentTime) {
                        shakeCount = 0;
                    }

                    lastShakeTime = currentTime;
                    shakeCount++;

                    // After the increment the count is at least 1, so every shake that passes the
                    // 400 ms gap goes on to the dispatch and resets the count to 0.
                    if (shakeCount > 0) {
                        shakeCount = 0;

                        if (activity != null) {
                            DoctorAppController controller = HSDoctorActivity.controller;
                            if (controller != null && !controller.suspended) {
                                LifecycleEvent lastEvent = controller.stateStore.current().lastEvent();
                                if (lastEvent != null) {
                                    controller.dispatch(lastEvent);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
