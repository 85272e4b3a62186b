/*
 * Gives a quick root signal from two cheap checks. any stops at the first su path that exists, and
 * a null Build.TAGS counts as no test keys.
 */
package com.dalvitro.mobile_sdk.detections.device

import android.os.Build
import java.io.File

internal object RootCheck {
    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
    )

    /** A test-keys build or an su binary on the usual paths. */
    fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
