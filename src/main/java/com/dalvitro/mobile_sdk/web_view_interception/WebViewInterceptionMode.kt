/*
 * Add new constants after SESSION_STORAGE, so COOKIES stays 0 and SESSION_STORAGE stays 1.
 */
package com.dalvitro.mobile_sdk.web_view_interception

/** How the session data reaches web pages. The order is fixed: SessionManager uses the ordinals. */
enum class WebViewInterceptionMode {
    COOKIES,
    SESSION_STORAGE
}
