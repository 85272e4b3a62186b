/*
 * Two mutable switches, both off by default, that a caller sets before a detection runs.
 */
package com.dalvitro.mobile_sdk.detections.device

/** What a detection drains besides the device data. Draining is destructive, so both start false. */
class DetectionOptions {
    var collectTouches: Boolean = false
    var collectMotion: Boolean = false
}
