/*
 * Hosts the doctor's screens. On creation it records itself and the controller in the companion,
 * starts the shared shake detector, wires the close button to DoctorVisibilityState and shows the
 * current state's fragment. show() swaps fragments behind a flip out and a flip in. The
 * controller's suspended flag stays true from the start of the flip out to the end of the flip in.
 * doctorButton, used by every doctor fragment, styles a button from the controller's bitmaps and
 * turns a click into a DoctorAppAction.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.animation.Animator
import android.animation.AnimatorInflater
import android.graphics.drawable.BitmapDrawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorAppAction
import com.dalvitro.mobile_sdk.doctor_app.state.AppState
import com.dalvitro.mobile_sdk.doctor_app.state.DoctorVisibilityState
import com.dalvitro.mobile_sdk.extensions.ButtonTouchHelper
import com.dalvitro.mobile_sdk.extensions.ShakeDetector
import kotlin.jvm.internal.Ref

/** The doctor app's screen: it shows the fragment of the controller's current state. */
class HSDoctorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hs_doctor)
        supportActionBar?.hide()
        // doctorButton's touch listener reads instance and skips the touch feedback while it is
        // null.
        instance = this
        controller = DoctorAppController.instance
        // One shake listener for the process, never unregistered: it must outlive a hidden doctor to show it
        // again (registering it twice adds nothing).
        val sensors = getSystemService(SENSOR_SERVICE) as SensorManager
        sensors.registerListener(shakeDetector, sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
        // The one detector is pointed at the newest activity each time one is created.
        shakeDetector.activity = this
        // With no controller, the close button is left unwired and no fragment is placed.
        controller?.let {
            doctorButton(findViewById(R.id.doctor_close_button), false) { DoctorVisibilityState() }
            replace(it.session.state)
        }
    }

    override fun onDestroy() {
        // Only the activity that set instance clears it, so a newer activity's reference survives
        // an older one's late destroy.
        if (instance === this) instance = null
        super.onDestroy()
    }

    private fun replace(state: AppState) {
        // commitAllowingStateLoss lets the swap run from an animator callback even after the
        // activity has saved its state; such a swap is not kept across a restore.
        supportFragmentManager.beginTransaction()
            .replace(R.id.doctor_fragment_container_view, state.fragment)
            .commitAllowingStateLoss()
    }

    /** Turns the current screen away and the state's screen in; shakes wait for the turn to end. */
    fun show(state: AppState) {
        val container = findViewById<View>(R.id.doctor_fragment_container_view)
        // flipIn is built first so that flipOut's end callback can swap the fragment and then
        // start it.
        val flipIn = flip("doctor_flip_in", container) { controller?.suspended = false }
        val flipOut = flip("doctor_flip_out", container) { replace(state); flipIn?.start() }
        // If either animator is missing, the state is swapped at once and suspended is left as it
        // was.
        if (flipIn == null || flipOut == null) return replace(state)
        controller?.suspended = true
        flipOut.start()
    }

    // The flip animators are looked up by name: their ids are not pinned.
    private fun flip(name: String, target: View, end: () -> Unit): Animator? {
        // getIdentifier gives 0 when the package has no anim resource of that name.
        val id = resources.getIdentifier(name, "anim", packageName)
        if (id == 0) return null
        return AnimatorInflater.loadAnimator(this, id).apply {
            setTarget(target)
            addListener(AnimationEndListener(Ref.BooleanRef(), end))
        }
    }

    companion object {
        @JvmField
        var instance: HSDoctorActivity? = null

        @JvmField
        var controller: DoctorAppController? = null

        /** Runs once the running doctor animation ends. */
        var pendingAction: (() -> Unit)? = null

        private val shakeDetector = ShakeDetector()
    }
}

/**
 * A doctor button: the filled or the outlined art of the zip, pressed and released; a click goes to the state
 * [next] gives, if any.
 */
internal fun doctorButton(button: Button, full: Boolean, next: () -> AppState?) {
    val controller = DoctorAppController.getInstance()
    // Example: full set to true loads rectangle_full_regular and rectangle_full_pressed.
    val kind = if (full) "rectangle_full" else "rectangle_empty"
    val regular = controller.assets.getBitmap("${kind}_regular")
    val pressed = controller.assets.getBitmap("${kind}_pressed")
    val color = if (full) R.color.DOCTOR_BUTTON_TITLE_PRESSED_COLOR else R.color.DOCTOR_BUTTON_COLOR
    button.setTextColor(ContextCompat.getColor(button.context, color))
    button.background = BitmapDrawable(button.resources, regular)
    button.setOnTouchListener { v, event ->
        HSDoctorActivity.instance?.let {
            ButtonTouchHelper.applyTouchFeedback(v as Button, event, it, color, R.color.DOCTOR_BUTTON_TITLE_PRESSED_COLOR, regular, pressed)
        }
        // Returning false leaves the touch unconsumed, so the click listener still fires.
        false
    }
    // A null from next queues nothing; a returned state is wrapped as the single action passed to
    // processActions.
    button.setOnClickListener { next()?.let { controller.processActions(arrayListOf(DoctorAppAction(it))) } }
}
