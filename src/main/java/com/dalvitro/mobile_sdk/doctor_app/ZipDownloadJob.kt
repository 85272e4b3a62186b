/*
 * Downloads the archive on the IO dispatcher and writes it to the cache path that
 * DoctorAppAssets.extractZip reads. onComplete runs once in every outcome: after a thrown
 * download, a non-2xx status or a failed write.
 */
package com.dalvitro.mobile_sdk.doctor_app

import com.dalvitro.mobile_sdk.api_data.DoctorAppDownloader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

internal class ZipDownloadJob(
    private val state: DoctorAppAssets,
    private val onComplete: () -> Unit
) {
    suspend fun run() {
        val response = try {
            val api = state.api
            withContext(Dispatchers.IO) {
                DoctorAppDownloader(api).download()
            }
        } catch (e: Exception) {
            onComplete()
            return
        }

        try {
            if (response.statusCode in 200..299) {
                val zipFile = File(state.context.cacheDir.absolutePath + "/px/doctor_app_2.1.zip")
                // Creates the px directory so that writeBytes works on a fresh cache.
                zipFile.parentFile?.mkdirs()
                zipFile.writeBytes(response.body)
            }
        } catch (e: Exception) {
        }

        onComplete()
    }
}
