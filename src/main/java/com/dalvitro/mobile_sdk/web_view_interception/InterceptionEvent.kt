package com.dalvitro.mobile_sdk.web_view_interception

/**
 * One captcha event of a page: its state, the app id it belongs to (null: the first session) and
 * its URL-encoded data, "type|number|value".
 */
internal class InterceptionEvent(val state: RenderState, val url: String?, val data: String)
