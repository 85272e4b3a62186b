/*
 * Maps each header the SDK sets to its exact wire name. The value property and value() return the
 * same string, so Kotlin and Java callers can use either.
 */
package com.dalvitro.mobile_sdk.configurations

/** Names of the headers the SDK adds to requests. */
enum class ConfigKey(val value: String) {
    PX_OS("X-PX-OS"),
    PX_MOBILE_SDK_VERSION("X-PX-MOBILE-SDK-VERSION"),
    PX_UUID("X-PX-UUID"),
    PX_AUTHORIZATION("X-PX-AUTHORIZATION"),
    PX_OS_VERSION("X-PX-OS-VERSION"),
    PX_VID("X-PX-VID"),
    PX_HUMAN_SESSION("X-PX-HUMAN-SESSION"),
    PX_DEVICE_FP("X-PX-DEVICE-FP"),
    PX_DEVICE_MODEL("X-PX-DEVICE-MODEL"),
    PX_ERROR("X-PX-ERROR"),
    /**
     * The last two are standard HTTP headers; the rest share the X-PX- prefix.
     */
    USER_AGENT("User-Agent"),
    CONTENT_TYPE("Content-Type");

    fun value(): String = value
}
