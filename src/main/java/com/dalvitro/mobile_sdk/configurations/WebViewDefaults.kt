/*
 * Holds one compile-time constant for web view loading calls.
 */
package com.dalvitro.mobile_sdk.configurations

object WebViewDefaults {
    /** No explicit encoding: the web view uses its default. */
    const val BLANK = ""
}
