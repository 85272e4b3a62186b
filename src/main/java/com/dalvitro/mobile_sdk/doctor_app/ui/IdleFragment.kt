/*
 * Builds the product selection screen. Both buttons run one shared lambda that sets the
 * controller's mode, replaces its model for a new run and returns KillAppState.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorAppModel
import com.dalvitro.mobile_sdk.doctor_app.state.KillAppState
import java.util.UUID

/** The product selection: a new test run of bot defender or account defender begins. */
class IdleFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_px_doctor_product_selection, container, false)
        view.findViewById<TextView>(R.id.doctor_product_selection_title_label).text = "What do you test?"
        view.findViewById<TextView>(R.id.doctor_product_selection_subtitle_label).text = "Pick the product your app integrates."
        // The new model gets a random UUID and keeps only startInitiated and configured from the
        // old one, so the start and configuration results carry over. Its other nullable arguments
        // begin null, and the mode is repeated in it.
        val select = { mode: DefenderMode ->
            val controller = DoctorAppController.getInstance()
            val old = controller.model
            controller.mode = mode
            controller.model = DoctorAppModel(UUID.randomUUID().toString(), null, old.startInitiated, old.configured, null, null, mode)
            KillAppState()
        }
        // Both product buttons use the filled art.
        doctorButton(view.findViewById(R.id.doctor_product_selection_bot_defender_button), true) { select(DefenderMode.BOT_DEFENDER) }
        doctorButton(view.findViewById(R.id.doctor_product_selection_account_defender_button), true) { select(DefenderMode.ACCOUNT_DEFENDER) }
        return view
    }
}
