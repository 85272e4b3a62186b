/*
 * Because ordinals matter, a new type goes at the end: inserting one before FIRST_TOUCH_EVENT
 * would move it from ordinal 4 to 5.
 */
package com.dalvitro.mobile_sdk.api_data

/** Why a request goes to the collector. The order is fixed: ApiClient and SessionManager use the ordinals. */
enum class ApiRequestType {
    NEW_SESSION,
    TOKEN_SCHEDULED_UPDATE,
    APP_RETURNS_FROM_BACKGROUND,
    MISSING_TOKEN_AFTER_CHALLENGE_SOLVED,
    FIRST_TOUCH_EVENT,
    SCHEDULED_REPORT,
    CAPACITY_IS_FULL,
    APP_WENT_TO_BACKGROUND,
    ACCOUNT_DEFENDER_EVENT,
    SEND_APP_CONFIG_ACTIVITY
}
