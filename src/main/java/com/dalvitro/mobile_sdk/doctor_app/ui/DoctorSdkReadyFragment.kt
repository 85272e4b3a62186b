/*
 * Builds the tips screen of the test in progress. Two flags are read when the view is created:
 * whether the session state is DoctorSdkReadyState, and whether the mode is BOT_DEFENDER. Together
 * they pick the title and one of four tip lists. Continue testing dispatches SHOW_OR_HIDE_DOCTOR
 * without changing state. Done testing moves on to PlaceholderState after the native test and to
 * PassiveState after the web view test.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.state.DoctorSdkReadyState
import com.dalvitro.mobile_sdk.doctor_app.state.LifecycleEvent
import com.dalvitro.mobile_sdk.doctor_app.state.PassiveState
import com.dalvitro.mobile_sdk.doctor_app.state.PlaceholderState

/** The tips of a running test, shown when a shake brings the doctor back: go on testing, or finish the test. */
class DoctorSdkReadyFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_px_doctor_tips, container, false)
        val controller = DoctorAppController.getInstance()
        // Any state other than DoctorSdkReadyState is shown as the web view test.
        val native = controller.session.state is DoctorSdkReadyState
        val bot = controller.mode == DefenderMode.BOT_DEFENDER
        view.findViewById<TextView>(R.id.doctor_tips_title_text_view).text = if (native) "Native test" else "Web view test"
        view.findViewById<TextView>(R.id.doctor_tips_subtitle_text_view).text = "The doctor is watching. Some tips:"
        view.findViewById<ImageView>(R.id.doctor_tips_light_image_view).setImageBitmap(controller.assets.getBitmap("tips_light"))
        // Example: native true with a mode other than BOT_DEFENDER falls to the second branch and
        // lists the user id, outgoing request and additional data tips.
        val tips = when {
            native && bot -> listOf("Add the SDK's headers to your requests.", "Hand a blocked response to the SDK.", "Solve the challenge and check your callback.")
            native -> listOf("Set the user id.", "Register your outgoing requests.", "Set additional data.")
            bot -> listOf("Set up your web view with the SDK.", "Open a page that gets blocked and solve its challenge.")
            else -> listOf("Set up your web view with the SDK and open a page.")
        }
        // simple_list_item_1 is the platform's one-TextView row, so each tip is a plain text line.
        view.findViewById<ListView>(R.id.doctor_tips_list_view).adapter =
            ArrayAdapter(inflater.context, android.R.layout.simple_list_item_1, tips)
        doctorButton(view.findViewById(R.id.doctor_tips_continue_testing_button), true) {
            controller.dispatch(LifecycleEvent.SHOW_OR_HIDE_DOCTOR)
            // Returning null leaves the state unchanged; only the dispatch runs.
            null
        }
        doctorButton(view.findViewById(R.id.doctor_tips_done_testing_button), false) { if (native) PlaceholderState() else PassiveState() }
        return view
    }
}
