/*
 * Pushes a list of HttpCookie objects into the WebView cookie store. syncCookies takes the shared
 * CookieManager and posts applyCookies to the main looper, which turns each cookie into a header
 * string and stores it under the cookie's domain. Exceptions in both steps are caught and dropped.
 */
package com.dalvitro.mobile_sdk.extensions

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import java.net.HttpCookie
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private fun applyCookies(manager: CookieManager, cookies: ArrayList<HttpCookie>) {
    try {
        manager.setAcceptCookie(true)
        cookies.forEach { cookie ->
            val serverValue = if (cookie.maxAge > 0) {
                val cookieString = "${cookie.name}=${cookie.value}; domain=${cookie.domain}; path=${cookie.path}"
                buildString {
                    append(cookieString)
                    if (cookie.maxAge >= 0) {
                        // maxAge is in seconds, so 3600 gives an expiry one hour from now, written
                        // in GMT with US month names.
                        val cookieTimeMillis = System.currentTimeMillis() + (cookie.maxAge * 1000)
                        val cookieDate = Date(cookieTimeMillis)
                        val dateFormat = SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("GMT")
                        }
                        append("; expires=${dateFormat.format(cookieDate)}")
                    }
                    if (cookie.secure) append("; secure")
                }
            } else cookie.toString()
            manager.setCookie(cookie.domain, serverValue)
        }
    } catch (ignored: Exception) {}
}

internal fun syncCookies(cookies: ArrayList<HttpCookie>) {
    try {
        val manager = CookieManager.getInstance()
        Handler(Looper.getMainLooper()).post {
            applyCookies(manager, cookies)
        }
    } catch (e: Exception) {}
}
