/*
 * Builds the instructions screen as one ListView: a header with the title and Skip, three numbered
 * instruction rows, and a footer with a picture and Let's start. Only the second instruction
 * depends on the mode, with BOT_DEFENDER getting the challenge text.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.os.Bundle
import android.os.Process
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
import com.dalvitro.mobile_sdk.doctor_app.SavePreviousSummaryJob
import com.dalvitro.mobile_sdk.doctor_app.state.SdkReadyState
import kotlinx.coroutines.runBlocking

/**
 * The instructions, which ask to kill and relaunch the app so that start runs at launch: "Let's start"
 * saves the run and kills the app, "Skip" goes on to the tests in this launch.
 */
class KillAppFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val controller = DoctorAppController.getInstance()
        // The layout's root is the ListView itself, so the list is returned as the fragment's
        // view.
        val list = inflater.inflate(R.layout.fragment_px_doctor_instructions, container, false) as ListView
        val header = inflater.inflate(R.layout.view_px_doctor_instructions_header, list, false)
        header.findViewById<TextView>(R.id.instructions_header_title_label).text = "How the test goes"
        doctorButton(header.findViewById(R.id.instructions_header_skip_button), false) { SdkReadyState() }
        val footer = inflater.inflate(R.layout.view_px_doctor_instructions_footer, list, false)
        footer.findViewById<ImageView>(R.id.instructions_footer_image_view).setImageBitmap(controller.assets.getBitmap("tips_light"))
        doctorButton(footer.findViewById(R.id.instructions_footer_let_start_button), true) {
            // runBlocking holds the click until the job finishes, so the process is not killed
            // before the summary is saved.
            runBlocking { SavePreviousSummaryJob(controller).run() }
            Process.killProcess(Process.myPid())
            // Null sets no state, so nothing is queued before the process ends.
            null
        }
        // Header and footer are not selectable and carry no data object.
        list.addHeaderView(header, null, false)
        list.addFooterView(footer, null, false)
        val steps = listOf(
            "Tap Let's start: the app closes. Open it again, and the doctor sees whether start ran at launch.",
            if (controller.mode == DefenderMode.BOT_DEFENDER) "Pick a test, then send a request the SDK protects, and solve the challenge when it is blocked."
            else "Pick a test, then set the user id, register outgoing requests and set additional data.",
            "Shake the device to show or hide the doctor, and tap Done testing when you are done."
        )
        // The adapter gets a layout id of 0 because getView inflates its own row.
        list.adapter = object : ArrayAdapter<String>(inflater.context, 0, steps) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val row = convertView ?: inflater.inflate(R.layout.view_px_doctor_row_item, parent, false)
                // position counts within the adapter, without the header, so it runs 0 to 2 and
                // the rows show 1 to 3.
                row.findViewById<TextView>(R.id.row_item_number_text_view).text = "${position + 1}"
                row.findViewById<TextView>(R.id.row_item_content_text_view).text = steps[position]
                return row
            }
        }
        return list
    }
}
