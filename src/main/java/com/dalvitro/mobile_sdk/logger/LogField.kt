/*
 * Gives each log field its string form; for example, ERROR is error.
 */
package com.dalvitro.mobile_sdk.logger

/** Fields of a log entry. */
enum class LogField(val value: String) {
    USER_INFO("user_info"),
    ERROR("error")
}
