/*
 * Builds the screen shown after the doctor is closed and a shake brings it back. Its three buttons
 * go through doctorButton: the first returns SdkReadyState, the second returns ExitState, and the
 * third dispatches SHOW_OR_HIDE_DOCTOR itself and returns null.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.state.ExitState
import com.dalvitro.mobile_sdk.doctor_app.state.LifecycleEvent
import com.dalvitro.mobile_sdk.doctor_app.state.SdkReadyState

/** The closed doctor, when a shake shows it: test again, the results, or hide it again. */
class DoctorFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_px_doctor_exit, container, false)
        view.findViewById<TextView>(R.id.doctor_exit_emoji_text_view).text = "\uD83D\uDC4B"
        view.findViewById<TextView>(R.id.doctor_exit_title_text_view).text = "The doctor is closed. Shake the device to show it again."
        // The true flag gives the first button the filled art; the other two use the outlined art.
        doctorButton(view.findViewById(R.id.doctor_exit_button_1), true) { SdkReadyState() }
        doctorButton(view.findViewById(R.id.doctor_exit_button_2), false) { ExitState() }
        doctorButton(view.findViewById(R.id.doctor_exit_button_3), false) {
            DoctorAppController.getInstance().dispatch(LifecycleEvent.SHOW_OR_HIDE_DOCTOR)
            // Null tells doctorButton to queue no state change, so only the dispatch acts.
            null
        }
        return view
    }
}
