/*
 * Shared cookie helpers: a coroutine scope that runs one task at a time on the default dispatcher,
 * and a factory for version-0 cookies with path "/".
 */
package com.dalvitro.mobile_sdk.extensions

import java.net.HttpCookie
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

internal val cookieScope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))

internal fun buildCookie(domain: String, name: String?, value: String, maxAge: Long?): HttpCookie {
    return HttpCookie(name, value).apply {
        this.domain = domain
        version = 0
        path = "/"
        // A null maxAge keeps HttpCookie's default.
        maxAge?.let {
            this.maxAge = it
        }
    }
}
