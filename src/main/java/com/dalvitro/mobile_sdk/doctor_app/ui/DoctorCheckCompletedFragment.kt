/*
 * Shows the result screen at the end of a doctor test run. onCreateView inflates the layout, reads
 * the controller's session state and mode, and picks a success or failure title and image from
 * either the native model or the web view model. The companion helpers wire the two buttons: touch
 * listeners swap bitmap backgrounds through ButtonTouchHelper, and click listeners pass action
 * lists to the controller's processActions. The touch handlers read HSDoctorActivity.instance on
 * every event, so that instance must be set while this screen is showing.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.ActionType
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorAppAction
import com.dalvitro.mobile_sdk.doctor_app.state.ExitState
import com.dalvitro.mobile_sdk.doctor_app.state.PassiveState
import com.dalvitro.mobile_sdk.doctor_app.state.PlaceholderState
import com.dalvitro.mobile_sdk.doctor_app.state.SdkReadyState
import com.dalvitro.mobile_sdk.extensions.ButtonTouchHelper

class DoctorCheckCompletedFragment : Fragment() {
    companion object {

        /**
         * Exposed as a static through JvmStatic so Java callers can use it without the companion.
         * It looks the button up inside the given root, so that root must contain the continue
         * button id.
         */
        @JvmStatic
        fun setUpContinueButton(root: View) {

            val continueButton = root.findViewById<Button>(R.id.doctor_check_completed_continue_testing_button)

            continueButton.text = "Continue testing"

            continueButton.setOnClickListener {
                onContinueButtonClick(it)
            }

            // The touch listener returns false, so it never consumes the event and the click
            // listener above still receives the tap.
            continueButton.setOnTouchListener { v, event -> onContinueButtonTouch(v, event) }
        }

        /**
         * Uses the filled rectangle bitmaps and passes null for both colors, so the text color is
         * never changed while the button is pressed.
         */
        private fun onContinueButtonTouch(v: View, event: MotionEvent): Boolean {
            val button = v as Button

            // The non-null assertion throws a NullPointerException on the first touch if no
            // activity instance is registered.
            val activity = HSDoctorActivity.instance!!

            val controller = DoctorAppController.getInstance()

            val backgroundBitmap = controller.assets.getBitmap("rectangle_full_regular")
            val backgroundPressedBitmap = controller.assets.getBitmap("rectangle_full_pressed")

            ButtonTouchHelper.applyTouchFeedback(button, event, activity, null, null, backgroundBitmap, backgroundPressedBitmap)

            // Returning false leaves the event unconsumed, so normal press handling and the click
            // still run after the feedback is applied.
            return false
        }

        private fun onContinueButtonClick(v: View) {
            val controller = DoctorAppController.getInstance()

            // Continuing sends a single action that moves the controller to SdkReadyState.
            controller.processActions(arrayListOf(DoctorAppAction(SdkReadyState())))
        }

        @JvmStatic
        fun setUpDoneButton(root: View) {

            val doneButton = root.findViewById<Button>(R.id.doctor_check_completed_done_testing_button)

            doneButton.text = "Open test results"

            doneButton.setOnClickListener {
                onDoneButtonClick(it)
            }

            doneButton.setOnTouchListener { v, event -> onDoneButtonTouch(v, event) }
        }

        /**
         * Unlike the continue button, this passes button and pressed title colors, so the text
         * color changes along with the outlined rectangle background.
         */
        private fun onDoneButtonTouch(v: View, event: MotionEvent): Boolean {
            val button = v as Button

            val activity = HSDoctorActivity.instance!!

            val controller = DoctorAppController.getInstance()

            val backgroundBitmap = controller.assets.getBitmap("rectangle_empty_regular")
            val backgroundPressedBitmap = controller.assets.getBitmap("rectangle_empty_pressed")

            ButtonTouchHelper.applyTouchFeedback(button, event, activity, R.color.DOCTOR_BUTTON_COLOR, R.color.DOCTOR_BUTTON_TITLE_PRESSED_COLOR, backgroundBitmap, backgroundPressedBitmap)

            return false
        }

        private fun onDoneButtonClick(v: View) {
            val controller = DoctorAppController.getInstance()

            // The save-summary action comes before the exit state in the list, so the current
            // summary is requested ahead of leaving.
            val actions: ArrayList<DoctorAppAction> = arrayListOf(DoctorAppAction(ActionType.SAVE_CURRENT_SUMMARY), DoctorAppAction(ExitState()))

            controller.processActions(actions)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_px_doctor_check_completed, container, false)

        val controller = DoctorAppController.getInstance()

        val model = controller.model

        val titleTextView = view.findViewById<TextView>(R.id.doctor_check_completed_title_text_view)
        val resultsImageView = view.findViewById<ImageView>(R.id.doctor_check_completed_results_image_view)

        // There is no else branch. In any state other than these two, the title and image keep
        // whatever the layout defines.
        when {
            controller.session.state is PlaceholderState -> {
                val nativeTestStatus = model.nativeModel

                // A missing native model always counts as a failure, whatever the mode.
                val nativeTestSuccess = if (nativeTestStatus == null) {
                    false
                } else {
                    when (controller.mode) {
                        DefenderMode.BOT_DEFENDER -> {
                                    (nativeTestStatus.headers &&
                                    nativeTestStatus.responseHandler &&
                                    nativeTestStatus.mobile &&
                                    nativeTestStatus.challengeShown &&
                                    nativeTestStatus.challengeDismissed &&
                                    nativeTestStatus.callbackCalled)
                        }
                        // With additionalDataChecked false, the last term passes even if
                        // additionalDataValid is false. With checked true and valid false, the
                        // whole result is false.
                        DefenderMode.ACCOUNT_DEFENDER -> {
                                    // The extra check only counts when it is required
                                    (nativeTestStatus.userIdWasSet &&
                                    nativeTestStatus.deviceFp &&
                                    nativeTestStatus.outgoingUrls &&
                                    (!nativeTestStatus.additionalDataChecked || nativeTestStatus.additionalDataValid))
                        }
                    }
                }

                if (nativeTestSuccess) {
                    titleTextView.text = "You have successfully completed tests for your native framework."
                    resultsImageView.setImageBitmap(controller.assets.getBitmap("native_test_success"))
                } else {
                    titleTextView.text = "Your native framework tests failed and were not completed."
                    resultsImageView.setImageBitmap(controller.assets.getBitmap("native_test_failure"))
                }
            }
            controller.session.state is PassiveState -> {
                val webViewTestStatus = model.monitorModel

                // The web view result uses monitorModel rather than nativeModel. As in the native
                // branch, null means failure.
                val webViewTestSuccess = if (webViewTestStatus == null) {
                    false
                } else {
                    when (controller.mode) {
                        // Bot defender needs all three flags. For example, sync true with
                        // challengeDismissed false still fails.
                        DefenderMode.BOT_DEFENDER -> {
                                    (webViewTestStatus.sync &&
                                    webViewTestStatus.challengeShown &&
                                    webViewTestStatus.challengeDismissed)
                        }
                        // Account defender mode needs only the sync check; the second and third
                        // are ignored.
                        DefenderMode.ACCOUNT_DEFENDER -> {
                                    webViewTestStatus.sync
                        }
                    }
                }

                if (webViewTestSuccess) {
                    titleTextView.text = "You have successfully completed tests for your web view framework."
                    resultsImageView.setImageBitmap(controller.assets.getBitmap("web_view_test_success"))
                } else {
                    titleTextView.text = "Your web view tests failed and were not completed."
                    resultsImageView.setImageBitmap(controller.assets.getBitmap("web_view_test_failure"))
                }
            }
        }

        // These calls only attach the listeners. The idle backgrounds are set below, because the
        // touch helper changes backgrounds only while the button is being touched.
        setUpContinueButton(view)
        setUpDoneButton(view)

        val continueButton = view.findViewById<Button>(R.id.doctor_check_completed_continue_testing_button)
        val continueButtonBitmap = controller.assets.getBitmap("rectangle_full_regular")

        // The idle bitmap names match the regular bitmaps used in the continue touch handler, so
        // the look before any touch matches the released look.
        continueButton.background = BitmapDrawable(resources, continueButtonBitmap)

        val doneButton = view.findViewById<Button>(R.id.doctor_check_completed_done_testing_button)
        val doneButtonBitmap = controller.assets.getBitmap("rectangle_empty_regular")

        // The done button uses the outlined rectangle, which matches the regular bitmap in
        // onDoneButtonTouch.
        doneButton.background = BitmapDrawable(resources, doneButtonBitmap)

        return view
    }
}
