/*
 * A plain enum with no data; its constants compare by identity.
 */
package com.dalvitro.mobile_sdk.api_data

/** The state of the SDK's connection to the collector. */
enum class ApiError {
    UNKNOWN,
    STABLE,
    CONNECTION_ERROR,
    PINNING_ERROR,
    KTOR_CONFLICT
}
