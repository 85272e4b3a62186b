/*
 * Maps crash report fields to their JSON key strings; value is private, so callers read it only
 * through key().
 */
package com.dalvitro.mobile_sdk.configurations

/** Keys of the crash report JSON. */
enum class ReportKeys(private val value: String) {
    EXCEPTION_CALL_STACK_SYMBOLS("exception_call_stack_symbols"),
    EXCEPTION_NAME("exception_name"),
    EXCEPTION_REASON("exception_reason"),
    TIMESTAMP("timestamp"),
    APP_ID("app_id");

    fun key(): String = value
}
