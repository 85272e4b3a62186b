/*
 * Loads 512-pixel bitmaps with Picasso, center-cropped from the top, either from a drawable
 * resource or from a string URL. An empty string, or a download that throws IOException, falls
 * back to the drawable. A successful download also registers the URL with IconArtProvider.mapUri,
 * with no fallback URI.
 */
@file:JvmName("IconArtProviderKt")

package com.torlelor.android.plus.shared.data

import android.graphics.Bitmap
import android.util.Log
import android.view.Gravity
import com.torlelor.android.plus.shared.utils.toUri
import com.squareup.picasso.Picasso
import java.io.IOException

fun Int.getBitmapFromDrawable(): Bitmap? {
  return try {
    // Load the drawable resource
    Picasso.get().load(this).resize(IMAGE_HEIGHT_WIDTH, IMAGE_HEIGHT_WIDTH).centerCrop(Gravity.TOP).get()
  } catch (e: IOException) {
    // if the drawable cannot be loaded
    Log.e("Ext", "error with drawable bitmap ${e.message}")
    null
  }
}

fun String.getDownloadedBitmap(fallbackRes: Int): Bitmap? {

    if (this.isEmpty()) return fallbackRes.getBitmapFromDrawable()

      return try {
        val bitmap = Picasso.get().load(this).resize(IMAGE_HEIGHT_WIDTH, IMAGE_HEIGHT_WIDTH)
            .centerCrop(Gravity.TOP)
            .placeholder(fallbackRes)
            .error(fallbackRes)
            .get()
        // The returned content URI is discarded; this call only records the remote source so that
        // a later openFile on that URI can fetch it.
        IconArtProvider.mapUri(this.toUri(), null)
        bitmap
      } catch (e: IOException) {
        Log.e("Ext", "error downloading $this bitmap ${e.message}")
        // try to generate from drawable
        fallbackRes.getBitmapFromDrawable()
      }
}

private const val IMAGE_HEIGHT_WIDTH = 512
