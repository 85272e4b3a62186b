/*
 * Builds the welcome screen: continue returns IdleState and the last results button returns
 * ExitState. The results button is always wired but stays hidden unless session.loaded is true.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.state.ExitState
import com.dalvitro.mobile_sdk.doctor_app.state.IdleState

/** The welcome screen: on to the product selection, or to the last saved summary when there is one. */
class StartupFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_px_doctor_welcome, container, false)
        view.findViewById<TextView>(R.id.doctor_welcome_emoji_label).text = "\uD83E\uDE7A"
        view.findViewById<TextView>(R.id.doctor_welcome_title_label).text = "Welcome to the doctor app"
        view.findViewById<TextView>(R.id.doctor_welcome_subtitle_label).text =
            "It checks, step by step, how your app runs the SDK, and saves what it found."
        // Continue gets the filled art; the results button is outlined.
        doctorButton(view.findViewById(R.id.doctor_welcome_continue_button), true) { IdleState() }
        val last = view.findViewById<Button>(R.id.doctor_welcome_last_test_results_button)
        doctorButton(last, false) { ExitState() }
        // GONE also frees the button's space in the layout. The visibility is read only once, when
        // the view is created.
        last.visibility = if (DoctorAppController.getInstance().session.loaded) View.VISIBLE else View.GONE
        return view
    }
}
