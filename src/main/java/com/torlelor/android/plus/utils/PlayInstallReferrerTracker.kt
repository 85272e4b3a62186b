/*
 * trackInstallReferrer checks the tracked flag first and then opens a client connection. On OK its
 * setup callback stores the referrer and marks it tracked. On FEATURE_NOT_SUPPORTED it marks
 * tracked with no referrer, and on any other code it only logs, so a later call tries again. Every
 * setup result ends in cleanup, which the callback and the activity share through client.
 */
package com.torlelor.android.plus.utils

import android.app.Activity
import android.content.Context
import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener

/**
 * Reads the Play install referrer once per install and keeps it in shared preferences. The connection to Play
 * is ended once the referrer is read, or by [cleanup] when the activity goes first.
 */
class PlayInstallReferrerTracker(activity: Activity) {
  /**
   * Uses the application context, so the tracker does not hold on to the activity.
   */
  private val context: Context = activity.applicationContext
  private var client: InstallReferrerClient? = null

  fun trackInstallReferrer() {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Once tracked, it returns early and builds no client.
    if (prefs.getBoolean(KEY_TRACKED, false)) return
    val referrerClient = InstallReferrerClient.newBuilder(context).build()
    // Held so that cleanup can end this connection from either the callback or the activity.
    client = referrerClient
    referrerClient.startConnection(object : InstallReferrerStateListener {
      override fun onInstallReferrerSetupFinished(responseCode: Int) {
        when (responseCode) {
          InstallReferrerClient.InstallReferrerResponse.OK -> try {
            val referrer = referrerClient.installReferrer.installReferrer
            // Both values go in one edit, so the flag is never stored without the referrer.
            prefs.edit().putString(KEY_REFERRER, referrer).putBoolean(KEY_TRACKED, true).apply()
          } catch (e: RemoteException) {
            // A failed read leaves tracked false, so the next call retries.
            Log.w(TAG, "Install referrer not read", e)
          } catch (e: IllegalStateException) {
            Log.w(TAG, "Install referrer not read", e)
          }
          // This Play Store never gives a referrer, so it is not asked again.
          InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED ->
            prefs.edit().putBoolean(KEY_TRACKED, true).apply()
          else -> Log.w(TAG, "Install referrer service unavailable: $responseCode")
        }
        // Runs after every response code, so the connection ends after one setup result.
        cleanup()
      }

      override fun onInstallReferrerServiceDisconnected() {}
    })
  }

  fun cleanup() {
    client?.endConnection()
    // Nulled so that a second cleanup does nothing.
    client = null
  }

  companion object {
    private const val TAG = "InstallReferrer"
    const val PREFS_NAME = "install_referrer"
    const val KEY_TRACKED = "tracked"
    const val KEY_REFERRER = "referrer"
  }
}
