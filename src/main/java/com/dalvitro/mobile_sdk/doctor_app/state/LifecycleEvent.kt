/*
 * Events the doctor controller dispatches; the fragments send SHOW_OR_HIDE_DOCTOR to hide the
 * doctor or bring it back.
 */
package com.dalvitro.mobile_sdk.doctor_app.state

/** What entering or leaving a doctor state does. */
enum class LifecycleEvent {
    SHOW_OR_HIDE_DOCTOR,
    EXIT_STATE,
    KILL_APP
}

/** What a doctor state waits for before it shows. */
enum class StateEvent {
    SDK_READY
}
