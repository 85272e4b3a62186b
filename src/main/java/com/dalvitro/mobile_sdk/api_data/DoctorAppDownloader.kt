/*
 * Downloads a fixed zip asset with a single GET through ApiClient.send, with no headers, no body
 * and no retry parameters.
 */
package com.dalvitro.mobile_sdk.api_data

import com.dalvitro.mobile_sdk.configurations.HttpMethod

internal class DoctorAppDownloader(private val client: ApiClient) {
    companion object {
        private const val DOWNLOAD_URL = "https://artifacts.example/artifactory/files/doctor-app-assets/android/2.1/doctor_app.zip"
    }

    public suspend fun download() = client.send(DOWNLOAD_URL, HttpMethod.GET, hashMapOf(), null, false)
}
