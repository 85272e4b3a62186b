/*
 * An empty receiver whose registration is all that matters: registerReceiver itself returns the
 * sticky intent, so onReceive needs no body.
 */
package com.dalvitro.mobile_sdk.detections.device

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Registered only to read the sticky battery broadcast, so it does nothing on receive. */
internal class BatteryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {}
}
