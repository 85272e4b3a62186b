/*
 * Defines the touch data and the state the touch interceptor keeps. TouchState uses plain HashMaps
 * and lists with no locking, so its users must reach it from one thread at a time. Touches are
 * grouped under one list per app id key.
 */
package com.dalvitro.mobile_sdk.detections.device.touch_interception

/** A touch position, and ms since the session manager was created. */
data class TouchEvent(val x: Int, val y: Int, val time: Int)

/** Whether touch detection runs. */
enum class InterceptorStatus {
    READY,
    RUNNING
}

/** The touch phases that each send a request. */
enum class InterceptorPhase {
    WAITING_FOR_TOUCHES,
    RECEIVED_FIRST_TOUCH,
    CAPACITY_IS_FULL,
    IDLE_WITHOUT_TOUCH
}

/** The recorded touches of each app id, and the detection status. */
class TouchState {
    val touchesByKey: MutableMap<String, ArrayList<TouchEvent>> = HashMap()
    /** Each key's last touch that a request took, so that a repeat of it after the drain is still skipped. */
    val lastDrained: MutableMap<String, TouchEvent> = HashMap()
    var status: InterceptorStatus = InterceptorStatus.READY
}
