/*
 * Names the keys of the retry options; key() and the public value give the same string.
 */
package com.dalvitro.mobile_sdk.configurations

/** Names of the per-request retry options. */
enum class RequestKey(val value: String) {
    REQUEST_START_TIME("request_start_time"),
    REQUEST_RETRY_DELAY("request_retry_delay"),
    REQUEST_RETRY_INTERVAL("request_retry_interval");

    fun key(): String = value
}
