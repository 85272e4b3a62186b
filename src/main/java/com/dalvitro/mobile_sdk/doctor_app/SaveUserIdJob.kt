package com.dalvitro.mobile_sdk.doctor_app

import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore

internal class SaveUserIdJob(private val userId: String) {
    suspend fun run() {
        // The controller is updated before the userId is written to the local store.
        DoctorAppController.getInstance().saveVidAndTtl(userId)
        val store = LocalDataStore
        store.setString(null, LocalDataKey.USER_ID, userId)
    }
}
