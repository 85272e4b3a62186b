/*
 * Two checks on whether the user can see the app: one asks ActivityManager whether this package's
 * process is in the foreground, the other whether the screen is on and unlocked.
 */
package com.dalvitro.mobile_sdk.extensions

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

internal fun isAppInForeground(context: Context): Boolean {
    return try {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.runningAppProcesses?.any {
            it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && it.processName == context.packageName
        } ?: false
    } catch (e: Exception) {
        // If the lookup throws, the app is treated as being in the foreground.
        true
    }
}

internal fun isScreenOnAndUnlocked(context: Context): Boolean {
    val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return pm.isInteractive && !km.isKeyguardLocked
}
