/*
 * Drives activities through their lifecycle for the detection tests. open builds and resumes an
 * activity and keeps its controller. background closes every kept one and then advances the main
 * looper so the process-level stop callback fires.
 */
package com.dalvitro.mobile_sdk.detections

import android.app.Activity
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app's activities as a user opens them; [background] closes them all, as the home button would. */
class Foreground {
    private val opened = mutableListOf<ActivityController<Activity>>()

    // A process start installs the manifest's providers (ProcessLifecycleOwner's among them); Robolectric doesn't.
    init { Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java) }

    fun open(): Activity = Robolectric.buildActivity(Activity::class.java).setup().also { opened += it }.get()

    /** ProcessLifecycleOwner reports the stop 700 ms after the last activity stops. */
    fun background() {
        opened.forEach { it.close() }
        opened.clear()
        // One second covers the 700 ms delay. Calling background again with nothing open only
        // idles the looper once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
}
