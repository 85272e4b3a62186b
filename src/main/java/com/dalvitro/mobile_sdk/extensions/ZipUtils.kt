/*
 * Extracts a zip archive into a directory. unzipTo creates the target, walks every entry, makes
 * directories for directory entries and streams file entries through writeStream once
 * validateZipEntry confirms the resolved path stays inside the target. File entries whose path
 * contains __MACOSX are skipped.
 */
package com.dalvitro.mobile_sdk.extensions

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

private fun writeStream(stream: InputStream, to: String) {
    BufferedOutputStream(FileOutputStream(to)).use { os ->
        val data = ByteArray(4096)
        var count: Int

        // Copies in 4096-byte chunks until read returns -1; use closes the output stream, while
        // the caller closes the input.
        while (stream.read(data).also { count = it } != -1) {
            os.write(data, 0, count)
        }
    }
}

internal fun unzipTo(source: File, to: String) {
    val targetLocation = File(to)

    if (!targetLocation.exists()) {
        targetLocation.mkdirs()
    }

    ZipFile(source).use { zip ->
        zip.entries().asSequence().forEach { entry ->
            zip.getInputStream(entry).use { input ->
                val entryDestination = "$to${File.separator}${entry.name}"

                if (entry.isDirectory) {
                    // mkdir creates only the last level; file entries below create any missing
                    // parents themselves.
                    File(entryDestination).mkdir()
                } else {
                    if (!entryDestination.contains("__MACOSX")) {
                        try {
                            // Validated before writing; a rejected entry is skipped silently and
                            // extraction goes on, while a failing read or write ends it.
                            validateZipEntry(File(entryDestination), to)
                            File(entryDestination).parentFile?.mkdirs()
                            writeStream(input, entryDestination)
                        } catch (e: IOException) {
                            // IOException is rethrown before the general catch, so only non-IO
                            // exceptions, such as the one validateZipEntry throws, are dropped.
                            throw e
                        } catch (ignored: Exception) { }
                    }
                }
            }
        }
    }
}

// Rejects entries whose resolved path lies outside the destination directory.
private fun validateZipEntry(file: File, destDir: String) {
    val destDirPath = File(destDir).canonicalPath
    val destFilePath = file.canonicalPath
    // The trailing separator stops a sibling such as /data/out2 passing as inside /data/out; an
    // entry ../x under /data/out resolves to /data/x and is rejected.
    if (!destFilePath.startsWith(destDirPath + File.separator)) {
        throw Exception(String.format("found zip path traversal vulnerability with ${file.canonicalPath}"))
    }
}
