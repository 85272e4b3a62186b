package com.dalvitro.mobile_sdk.doctor_app.ui

import androidx.fragment.app.Fragment

/** The doctor screen of its state. */
class KillAppFragment : Fragment()
