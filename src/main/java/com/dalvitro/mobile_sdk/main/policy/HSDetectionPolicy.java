/*
 * Two detection switches, both on by default, that SdkController reads. Touch gates all detection
 * setup in start and the restart and stop in onStart and onStop, and motion is only consulted when
 * touch is on. copy gives each session its own flags.
 */
package com.dalvitro.mobile_sdk.main.policy;

/** Touch and device motion detection. */
public class HSDetectionPolicy {
    private boolean allowTouchDetection = true;
    private boolean allowDeviceMotionDetection = true;

    public boolean getAllowTouchDetection() { return allowTouchDetection; }
    public void setAllowTouchDetection(boolean allow) { this.allowTouchDetection = allow; }
    public boolean getAllowDeviceMotionDetection() { return allowDeviceMotionDetection; }
    public void setAllowDeviceMotionDetection(boolean allow) { this.allowDeviceMotionDetection = allow; }

    HSDetectionPolicy copy() {
        HSDetectionPolicy copy = new HSDetectionPolicy();
        copy.allowTouchDetection = allowTouchDetection;
        copy.allowDeviceMotionDetection = allowDeviceMotionDetection;
        return copy;
    }
}
