/*
 * Builds the test selection screen. The native and web view buttons return DoctorSdkReadyState and
 * SdkReadyDoctorState. The results button queues its own two actions and returns null, so
 * doctorButton adds nothing.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.ActionType
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorAppAction
import com.dalvitro.mobile_sdk.doctor_app.state.DoctorSdkReadyState
import com.dalvitro.mobile_sdk.doctor_app.state.ExitState
import com.dalvitro.mobile_sdk.doctor_app.state.SdkReadyDoctorState

/** The test selection: the native test, the web view test, or the results. */
class SdkReadyFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_px_doctor_test_selection, container, false)
        view.findViewById<TextView>(R.id.doctor_test_selection_native_text_view).text = "Test the SDK calls your app makes itself."
        view.findViewById<TextView>(R.id.doctor_test_selection_web_view_text_view).text = "Test the SDK in your app's web views."
        view.findViewById<TextView>(R.id.doctor_test_selection_remember_text_view).text = "Remember: shake the device to bring the doctor back."
        // The fake button views stay hidden; only the real buttons are wired.
        view.findViewById<View>(R.id.doctor_test_selection_native_fake_button).visibility = View.GONE
        view.findViewById<View>(R.id.doctor_test_selection_web_view_fake_button).visibility = View.GONE
        // DoctorSdkReadyFragment reads DoctorSdkReadyState as the native test and every other
        // state as the web view test, so the two states must not be swapped.
        doctorButton(view.findViewById(R.id.doctor_test_selection_native_button), true) { DoctorSdkReadyState() }
        doctorButton(view.findViewById(R.id.doctor_test_selection_web_view_button), true) { SdkReadyDoctorState() }
        doctorButton(view.findViewById(R.id.doctor_test_selection_continue_to_test_result_button), false) {
            // One processActions list holds two actions: the save of the current summary first,
            // and ExitState second.
            DoctorAppController.getInstance().processActions(arrayListOf(DoctorAppAction(ActionType.SAVE_CURRENT_SUMMARY), DoctorAppAction(ExitState())))
            null
        }
        return view
    }
}
