/*
 * InterceptionEventParser matches these by exact name, so renaming one changes parsing.
 */
package com.dalvitro.mobile_sdk.web_view_interception

/** The states a captcha page reports. */
internal enum class RenderState {
    START,
    END,
    RENDERED,
    NOT_RENDERED
}
