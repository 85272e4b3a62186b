/*
 * Builds the summary screen from the controller's model. It gathers every step StepResolver
 * returns for the numbers 0 to 10 and adds the section rows. It evaluates each row with
 * StepChecker and hands the rows to a ListView whose header holds the product, date, verdict, a
 * share button and three jump buttons. rows and results are parallel lists: the adapter and the
 * jump buttons both find a row's result or position by index, so the two lists must stay aligned.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.model.Step
import com.dalvitro.mobile_sdk.doctor_app.model.StepChecker
import com.dalvitro.mobile_sdk.doctor_app.model.StepResolver
import com.dalvitro.mobile_sdk.doctor_app.model.StepResult
import java.text.DateFormat
import java.util.Date

/**
 * The summary of the test run: the configuration, native and web view sections with each step of the
 * product's checklist, passed, failed or skipped.
 */
class ExitFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_px_doctor_summary, container, false)
        val controller = DoctorAppController.getInstance()
        val model = controller.model
        val assets = controller.assets
        // The product's steps are the numbers StepResolver knows; the section rows are the terminal ones.
        val steps = (0..10).mapNotNull { StepResolver.stepFor(it) }
        // Filtering Step.entries keeps the enum's display order whatever order stepFor answers in.
        // A step that shares its number with a returned one, such as NATIVE_USER_ID_WAS_SET beside
        // NATIVE_HEADERS at 2, stays out unless stepFor returns it itself.
        val rows = Step.entries.filter { it in steps || StepChecker(it, model).isTerminalStep() }
        // A null result marks a section row; the adapter's view type and getView both test for it.
        val results = rows.map { StepChecker(it, model).evaluate() }
        // A single FAILURE switches the picture and the header title to their failure form;
        // SKIPPED rows do not count.
        val failed = StepResult.FAILURE in results
        view.findViewById<ImageView>(R.id.doctor_summary_image_view)
            .setImageBitmap(assets.getBitmap(if (failed) "native_test_failure" else "native_test_success"))

        val list = view.findViewById<ListView>(R.id.doctor_summary_list_view)
        val header = inflater.inflate(R.layout.view_px_doctor_summary_header, list, false)
        // Any mode other than BOT_DEFENDER is titled Account Defender.
        val product = if (controller.mode == DefenderMode.BOT_DEFENDER) "Bot Defender" else "Account Defender"
        header.findViewById<TextView>(R.id.summary_header_summary_title_text_view).text = "$product summary"
        // A model without a date shows the current time instead.
        header.findViewById<TextView>(R.id.summary_header_date_text_view).text = DateFormat.getDateTimeInstance().format(model.date ?: Date())
        header.findViewById<TextView>(R.id.summary_header_table_title_text_view).text = if (failed) "Some steps failed" else "No step failed"
        header.findViewById<TextView>(R.id.summary_header_configuration_title_text_view).text = "Configuration"
        header.findViewById<TextView>(R.id.summary_header_native_title_text_view).text = "Native"
        header.findViewById<TextView>(R.id.summary_header_web_view_title_text_view).text = "Web view"
        doctorButton(header.findViewById(R.id.summary_header_share_button), false) {
            // Sends model.toJson() rendered with toString(2) as plain text through the system
            // chooser, with no chooser title.
            startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, model.toJson().toString(2)), null))
            null
        }
        for ((id, section) in listOf(R.id.summary_header_go_to_configuration_button to Step.CONFIGURATION_SECTION,
                R.id.summary_header_go_to_native_button to Step.NATIVE_SECTION, R.id.summary_header_go_to_web_view_button to Step.WEB_VIEW_SECTION)) {
            // The header takes list position 0, so a row sits at its index plus 1: the row at
            // index 4 is at position 5. A missing section gives indexOf -1, which scrolls to the
            // header at 0.
            doctorButton(header.findViewById<Button>(id), false) { list.setSelection(1 + rows.indexOf(section)); null }
        }
        // The header is not selectable and carries no data object.
        list.addHeaderView(header, null, false)
        list.adapter = object : ArrayAdapter<Step>(inflater.context, 0, rows) {
            // Two view types keep a recycled section row from being handed to a step row, and the
            // reverse; the type uses the same null test as getView.
            override fun getViewTypeCount() = 2
            override fun getItemViewType(position: Int) = if (results[position] == null) 0 else 1
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val step = rows[position]
                val result = results[position]
                if (result == null) {
                    val row = convertView ?: inflater.inflate(R.layout.view_px_doctor_summary_section, parent, false)
                    row.findViewById<TextView>(R.id.summary_section_title_text_view).text = when (step) {
                        Step.CONFIGURATION_SECTION -> "Configuration"
                        Step.NATIVE_SECTION -> "Native"
                        else -> "Web view"
                    }
                    return row
                }
                val row = convertView ?: inflater.inflate(R.layout.view_px_doctor_summary_item, parent, false)
                // Example: NATIVE_CHALLENGE_SHOWN loses its prefix to become CHALLENGE_SHOWN, and
                // the next line turns it into Challenge shown.
                val name = step.name.removePrefix("CONFIGURATION_").removePrefix("NATIVE_").removePrefix("WEB_VIEW_")
                row.findViewById<TextView>(R.id.summary_item_title_text_view).text =
                    name.replace('_', ' ').lowercase().replaceFirstChar { it.uppercase() }
                row.findViewById<TextView>(R.id.summary_item_description_text_view).text = when (result) {
                    StepResult.SUCCESS -> "Passed"
                    StepResult.FAILURE -> "Failed"
                    StepResult.SKIPPED -> "Skipped: a step before it did not pass"
                }
                // The mark name comes from the result, giving mark_success, mark_failure or
                // mark_skipped.
                row.findViewById<ImageView>(R.id.summary_item_mark_image_view)
                    .setImageBitmap(assets.getBitmap("mark_" + result.name.lowercase()))
                // Both troubleshooting views get their visibility and text on every bind, so a
                // recycled row never keeps another row's state.
                val trouble = if (result == StepResult.FAILURE) View.VISIBLE else View.GONE
                row.findViewById<TextView>(R.id.summary_item_troubleshooting_title_text_view).apply {
                    visibility = trouble
                    text = "Troubleshooting"
                }
                row.findViewById<TextView>(R.id.summary_item_troubleshooting_value_text_view).apply {
                    visibility = trouble
                    text = "The SDK did not see this step while the test ran. Check the integration guide, then test again."
                }
                return row
            }
        }
        return view
    }
}
