/*
 * Enumerates the tracked app activities. all copies entries once into a list, so index 0 is
 * AppLaunch and index 5 is UserTouch.
 */
package com.dalvitro.mobile_sdk.detections.session

/** The app activities whose durations are tracked; [all] fixes their order in the payload. */
enum class SessionEvent {
    AppLaunch,
    AppForeground,
    AppInactive,
    AppBackground,
    ApiRequest,
    UserTouch;

    companion object {
        val all: List<SessionEvent> = entries.toList()
    }
}
