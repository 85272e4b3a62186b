/*
 * A plain mutable holder with two nullable fields; it neither synchronizes nor delivers anything.
 */
package com.dalvitro.mobile_sdk.web_view_interception

/** What the JavaScript bridge keeps: the last event it passed on and who hears the next one. */
internal class InterceptionState {
    var lastEvent: InterceptionEvent? = null
    var listener: InterceptionListener? = null
}
