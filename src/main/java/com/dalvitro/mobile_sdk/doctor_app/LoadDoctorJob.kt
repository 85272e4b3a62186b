/*
 * Loads the previous summary into the controller and takes its mode from the product when one is
 * present; returns null when there is no summary.
 */
package com.dalvitro.mobile_sdk.doctor_app

internal class LoadDoctorJob(private val owner: DoctorAppController) {
    suspend fun run(): Unit? {
        val model = owner.fetchPreviousSummary() ?: return null
        owner.model = model
        model.product?.let { owner.mode = it }
        return Unit
    }
}
