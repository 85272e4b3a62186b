/*
 * A two-value tag: NATIVE is ordinal 0 and WEB is ordinal 1.
 */
package com.dalvitro.mobile_sdk.business_logic

/** Where a request comes from. The order is fixed: SessionManager.shouldInterceptUrl uses the ordinals. */
enum class RequestSource {
    NATIVE,
    WEB
}
