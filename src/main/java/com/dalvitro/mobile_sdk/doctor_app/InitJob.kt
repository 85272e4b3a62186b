/*
 * Runs one step: the controller checks its pending actions.
 */
package com.dalvitro.mobile_sdk.doctor_app

internal class InitJob(private val owner: DoctorAppController) {
    suspend fun run() {
        owner.checkPendingActions()
    }
}
