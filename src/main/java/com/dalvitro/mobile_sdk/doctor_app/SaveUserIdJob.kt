package com.dalvitro.mobile_sdk.doctor_app

import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore

internal class SaveUserIdJob(private val appId: String) {
    suspend fun run() {
        // The controller is updated before the user id is cleared in the local store.
        DoctorAppController.getInstance().markStartInitiated(appId)
        LocalDataStore.setString(null, LocalDataKey.USER_ID, appId)
    }
}
