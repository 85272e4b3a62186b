package com.dalvitro.mobile_sdk.doctor_app.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dalvitro.mobile_sdk.R
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.state.AppState

/** The doctor app's screen: it shows the fragment of the controller's current state. */
class HSDoctorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hs_doctor)
        supportActionBar?.hide()
        instance = this
        controller = DoctorAppController.instance
        controller?.let { show(it.session.state) }
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun show(state: AppState) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.doctor_fragment_container_view, state.fragment)
            .commitAllowingStateLoss()
    }

    companion object {
        @JvmField
        var instance: HSDoctorActivity? = null

        @JvmField
        var controller: DoctorAppController? = null

        /** Runs once the running doctor animation ends. */
        var pendingAction: (() -> Unit)? = null
    }
}
