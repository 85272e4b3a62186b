package com.dalvitro.mobile_sdk.doctor_app

import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore

internal class SavePreviousSummaryJob(private val owner: DoctorAppController) {
    suspend fun run() {
        val json = owner.getModel().toJson()
        val store = LocalDataStore.getInstance()
        // The summary JSON is passed with the current session's userId under the
        // PREVIOUS_DOCTOR_SUMMARY key.
        store.setString(json.toString(), LocalDataKey.PREVIOUS_DOCTOR_SUMMARY, owner.getSession().userId)
    }
}
