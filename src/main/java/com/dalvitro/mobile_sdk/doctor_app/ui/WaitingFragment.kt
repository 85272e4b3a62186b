/*
 * Builds the waiting screen by putting the same waiting_dot bitmap on five image views; the
 * fragment adds no button and no animation of its own.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController

/** Shown while a screen waits for the SDK's first session. */
class WaitingFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_px_doctor_waiting_to_start, container, false)
        // One bitmap is loaded and shared by all five views.
        val dot = DoctorAppController.getInstance().assets.getBitmap("waiting_dot")
        // A new dot needs its view id added to this list.
        for (id in listOf(R.id.doctor_waiting_to_start_image_view_1, R.id.doctor_waiting_to_start_image_view_2,
                R.id.doctor_waiting_to_start_image_view_3, R.id.doctor_waiting_to_start_image_view_4, R.id.doctor_waiting_to_start_image_view_5)) {
            view.findViewById<ImageView>(id).setImageBitmap(dot)
        }
        return view
    }
}
