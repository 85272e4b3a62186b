/*
 * Receives interception events through onEvent, one event per call.
 */
package com.dalvitro.mobile_sdk.web_view_interception

/** Hears the captcha events of a web view page. */
internal interface InterceptionListener {
    fun onEvent(event: InterceptionEvent)
}
