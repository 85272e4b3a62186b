package com.dalvitro.mobile_sdk.doctor_app

import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore

internal class SavePreviousSummaryJob(private val owner: DoctorAppController) {
    suspend fun run() {
        val json = owner.model.toJson()
        // The summary JSON is passed with the current session's id under the
        // PREVIOUS_DOCTOR_SUMMARY key.
        LocalDataStore.setString(json.toString(), LocalDataKey.PREVIOUS_DOCTOR_SUMMARY, owner.session.id)
    }
}
