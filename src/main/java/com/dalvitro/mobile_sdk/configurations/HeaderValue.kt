/*
 * Gives the fixed strings the SDK places into headers. PX_USER_AGENT ends in a slash, ready to
 * take a suffix.
 */
package com.dalvitro.mobile_sdk.configurations

/** Fixed header values, and the keys the error header is encoded with. */
enum class HeaderValue(val value: String) {
    PX_ANDROID_VALUE("Android"),
    PX_AUTHORIZATION_NO_TOKEN("1"),
    PX_CONNECTION_ERROR_CODE("connection_error"),
    PX_PINNING_ERROR_CODE("pinning_error"),
    PX_USER_AGENT("DalviTroAndroidSDK/"),
    /**
     * With this content type, a request body is a URL-encoded string of key=value pairs.
     */
    CONTENT_TYPE_APPLICATION_FORM("application/x-www-form-urlencoded");

    fun value(): String = value
}
