package com.dalvitro.mobile_sdk.web_view_interception

import android.webkit.WebView

/** A web view registered by DalviTro.setupWebView. */
class WebViewEntry(val webView: WebView)
