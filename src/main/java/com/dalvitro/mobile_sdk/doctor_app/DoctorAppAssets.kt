/*
 * Makes PNG assets available from a zip archive kept in the app cache. runWhenReady first tries to
 * extract an existing archive. If that fails, it downloads the archive on a background coroutine
 * through ZipDownloadJob, extracts again and passes the result to the callback. getBitmap decodes
 * PNGs from the extracted directory and caches them by name.
 */
package com.dalvitro.mobile_sdk.doctor_app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.dalvitro.mobile_sdk.api_data.ApiClient
import com.dalvitro.mobile_sdk.extensions.unzipTo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

internal class DoctorAppAssets(val context: Context) {

    val api = ApiClient()
    var extractedDir: String? = null
    val bitmapCache = HashMap<String, Bitmap?>()

    fun runWhenReady(callback: (Boolean) -> Unit) {
        if (extractZip()) {
            callback(true)
            return
        }

        CoroutineScope(Dispatchers.Default).launch {
            ZipDownloadJob(this@DoctorAppAssets) {
                // This callback runs on a Dispatchers.Default thread, not the caller's thread.
                callback(extractZip())
            }.run()
        }
    }

    fun getBitmap(name: String): Bitmap? {
        // A stored null counts as a miss, so a failed decode is tried again on the next call.
        bitmapCache[name]?.let { return it }

        // Stays null until extractZip has succeeded at least once.
        val baseDir = extractedDir ?: return null
        val file = File("$baseDir/$name.png")

        if (!file.exists()) return null

        val bitmap = BitmapFactory.decodeFile(file.absolutePath)
        bitmapCache[name] = bitmap
        return bitmap
    }

    fun extractZip(): Boolean {
        return try {
            val zipFile = File("${context.cacheDir.absolutePath}/px/doctor_app_2.1.zip")
            val outputDir = "${context.cacheDir.absolutePath}/px/doctor_app/2.1"
            unzipTo(zipFile, outputDir)
            extractedDir = outputDir
            true
        } catch (e: Exception) {
            false
        }
    }
}
