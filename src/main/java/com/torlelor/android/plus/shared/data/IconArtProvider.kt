package com.torlelor.android.plus.shared.data

import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import com.torlelor.android.plus.shared.R
import com.squareup.picasso.Picasso
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.util.Collections

class IconArtProvider : ContentProvider() {
  val tag: String = javaClass.simpleName
  init {
    // Falls back to the literal authority when no context is available.
    authorityString =  context?.getString(R.string.provider_authority) ?: "com.torlelor.android.plus.shared.icon_utility"
  }

  data class UriContainer(val remoteUri: Uri, val fallbackUri: Uri?)

  companion object {
    private lateinit var authorityString: String

    // Remote and fallback sources of the content uris handed out by mapUri
    private val uriMap: MutableMap<Uri, UriContainer> = Collections.synchronizedMap(LinkedHashMap())

    internal fun setAuthority(authString: String) {
      authorityString = authString
    }

    fun mapUri(uri: Uri, fallbackUri: Uri?): Uri {
      val previousUriPart = uri.encodedPath
          ?.substring(1)
          ?.replace('/', ':')
          ?: return Uri.EMPTY
      val newUri = Uri.Builder()
          .scheme(ContentResolver.SCHEME_CONTENT)
          .authority(authorityString)
          .path(previousUriPart)
          .build()
      // Remember where to download the image from when the file is opened
      uriMap[newUri] = UriContainer(uri, fallbackUri)
      return newUri
    }
  }

  override fun onCreate(): Boolean {
    return true
  }

  // file provider does not support update
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

  // file provider does not support delete
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

  // file provider does not support inserting anything
  override fun insert(uri: Uri, values: ContentValues?): Uri? = null

  // file provider does not support querying
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

  // file provider does not report a mime type
  override fun getType(uri: Uri): String? = null

  /**
   * This is a specific implementation of file provider used for images only
   * The uri is provided by [mapUri] and the remote url to download is stored in the [uriMap]
   * @param uri the provided image uri
   * @param mode the open mode of the file
   * @return the file descriptor
   */
  @Throws(FileNotFoundException::class)
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
    val ctx = context ?: return null
    val iconUri = Uri.parse(uri.toString().replace("..", ""))
    // Only uris exactly as produced by mapUri, after '..' is stripped, have an entry here.
    val container = uriMap[iconUri]
    val remoteUri = container?.remoteUri
    val file = when {
      remoteUri != null -> {
        val path = iconUri.path ?: return null
        val fileLocation = File(ctx.cacheDir, path)
        // With path "/a:b:c.png", the file must resolve to cacheDir's canonical path plus
        // "/a:b:c.png". Anything that resolves elsewhere returns null.
        if (fileLocation.canonicalPath != ctx.cacheDir.canonicalPath + path) {
          //sanitize filepath
          return null
        }
        // An existing file is served as is and never downloaded again.
        if (!fileLocation.exists()) {
          // try to download if the icon does not already exist
          try {
            // Picasso's get() loads synchronously and blocks this thread. The image is stored as a
            // 512x512 JPEG at quality 100.
            val bitmap = Picasso.get().load(remoteUri).resize(512, 512).get()
            val stream = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val bitmapData = stream.toByteArray()
            if (bitmap != null) fileLocation.writeBytes(bitmapData)
          } catch (e: Exception) {
            Log.e("Ext", "error downloading $this bitmap ${e.message}")
            // if unable to download, use the fallback; with no image from either, nothing is
            // cached and the open fails with FileNotFoundException
            val bitmap = try { Picasso.get().load(uriMap[iconUri]?.fallbackUri).resize(512, 512).get() } catch (e: Exception) { null }
            val stream = ByteArrayOutputStream()
            bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val bitmapData = stream.toByteArray()
            if (bitmap != null) fileLocation.writeBytes(bitmapData)
          }
        }
        fileLocation
      }
      else -> {
        // if the remote download is null, our file provider is misused
        throw FileNotFoundException(iconUri.path)
      }
    }
    // The mode argument is not used; the file is always opened read-only.
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }
}
