/*
 * Gathers the host app's package data into an AppInfo. Each source is read inside its own try, so
 * a failure gives a default instead of an exception: an empty version, build 0, or an empty hash.
 */
package com.dalvitro.mobile_sdk.detections.app

import android.content.Context
import android.os.Build
import com.dalvitro.mobile_sdk.DalviTro
import java.io.File
import java.security.MessageDigest

class AppCheckProvider {
    companion object {
        /** Version, package, build and the SHA-256 of the app's APK (empty when it can't be read). */
        @JvmStatic
        fun getAppInfo(context: Context): AppInfo {
            val info = try {
                context.packageManager.getPackageInfo(context.packageName, 0)
            } catch (e: Exception) {
                null
            }
            // From API 28 the long version code is used, and earlier levels widen the int code;
            // versionCode 42 gives build "42" and buildCode 42.
            val buildCode = info?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong() } ?: 0L
            val binaryHash = try {
                // The whole APK is read into memory before hashing, so the cost grows with the
                // APK's size.
                val digest = MessageDigest.getInstance("SHA-256").digest(File(context.applicationInfo.sourceDir).readBytes())
                // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a
                // 64-character string.
                digest.joinToString("") { "%02x".format(it) }
            } catch (e: Exception) {
                ""
            }
            return AppInfo(
                version = info?.versionName ?: "",
                identifier = context.packageName,
                build = buildCode.toString(),
                buildCode = buildCode,
                binaryHash = binaryHash,
                sdkVersion = DalviTro.sdkVersion(),
            )
        }
    }
}
