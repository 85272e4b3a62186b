package com.dalvitro.mobile_sdk.web_view_interception

/** Marks the registry that keeps the app's web views and re-syncs them all. */
internal interface WebViewRegistry
