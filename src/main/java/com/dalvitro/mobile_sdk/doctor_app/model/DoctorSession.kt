/*
 * Holds mutable flags for one session under an id; state must be assigned before it is read, and
 * isRunning is shared by every session.
 */
package com.dalvitro.mobile_sdk.doctor_app.model

import com.dalvitro.mobile_sdk.doctor_app.state.AppState

class DoctorSession(var id: String) {
    var checked: Boolean = false
    var dismissed: Boolean = false
    var dataSet: Boolean = false
    var loaded: Boolean = false
    lateinit var state: AppState
    var paused = false
    var ended = false

    companion object {
        var isRunning = false
    }
}
