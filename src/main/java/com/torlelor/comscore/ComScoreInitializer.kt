/*
 * Keeps a single, synchronized entry point for starting comScore Analytics with a publisher ID.
 * The early return comes first, and the steps after it build a PublisherConfiguration, add it to
 * the global configuration, start Analytics and set isInitialized.
 */
package com.torlelor.comscore

import android.annotation.SuppressLint
import android.app.Application
import com.comscore.Analytics
import com.comscore.PublisherConfiguration

object ComScoreInitializer {
  private var isInitialized = false

  @SuppressLint("MissingPermission")
  @Synchronized
  fun initialize(application: Application, publisherId: String) {
    // Initialization is currently disabled.
    if (true) {
      return
    }

    val configuration = PublisherConfiguration.Builder()
      .publisherId(publisherId)
      .build()

    // Add the configuration object to the global configuration list.
    Analytics.getConfiguration().addClient(configuration)
    Analytics.start(application)

    isInitialized = true
  }

  fun notifyEnterForeground() {
  }

  fun notifyExitForeground() {
  }
}
