/*
 * Interceptor modes; with several app IDs, any mode but NONE needs per-app intercepted domains in
 * start.
 */
package com.dalvitro.mobile_sdk.main.policy

enum class HSAutomaticInterceptorType {
    INTERCEPT,
    INTERCEPT_WITH_DELAYED_RESPONSE,
    INTERCEPT_AND_RETRY_REQUEST,
    NONE
}
