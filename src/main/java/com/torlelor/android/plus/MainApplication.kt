package com.torlelor.android.plus

import android.app.Application
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.torlelor.comscore.ComScoreInitializer
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.iterable.iterableapi.IterableApi
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactNativeHostWrapper

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost = ReactNativeHostWrapper(
    this,
    object : DefaultReactNativeHost(this) {
      override fun getPackages(): MutableList<ReactPackage> {
        // Packages that cannot be autolinked yet can be added manually here
        return PackageList(this).packages.apply {
          // This package is added after all the autolinked packages.
          add(HorseshoeReactPackage())
        }
      }

      override fun getJSMainModuleName(): String {
        return "index"
      }

      // Developer support stays off whatever the build type.
      override fun getUseDeveloperSupport(): Boolean {
        return false
      }

      override val isNewArchEnabled: Boolean = true
    }
  )

  /**
   * Each access calls createReactHost with the application context and reactNativeHost.
   */
  override val reactHost: ReactHost
    get() = ReactNativeHostWrapper.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()

    // React Native is loaded before the other SDKs are set up and before the Expo lifecycle
    // dispatch at the end of onCreate.
    ReactNativeApplicationEntryPoint.loadReactNative(this)

    upgradeSecurityProvider()
    IterableApi.setContext(this)

    ComScoreInitializer.initialize(this, "YOUR_COMSCORE_PUBLISHER_ID")

    fetchRemoteConfig()
    val analytics = FirebaseAnalytics.getInstance(this)
    // A null value clears the default for that key, so these four parameters are not attached to
    // events by default.
    analytics.setDefaultEventParameters(
      Bundle().apply {
        putString("event_name", null)
        putString("event_category", null)
        putString("media_player", null)
        putString("media_technology", null)
      }
    )

    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }

  /**
   * Kicks off an asynchronous call to the Google Play service to update the Android security provider.
   * If the update fails, a Google Play services error notification is shown.
   *
   * see [ProviderInstaller.installIfNeededAsync]
   */
  private fun upgradeSecurityProvider() {
    val providerInstallListener = object : ProviderInstaller.ProviderInstallListener {
      override fun onProviderInstalled() {
        // Provider is up-to-date, app can make secure network calls
      }
      // Only the error code is used here; the recovery intent is ignored.
      override fun onProviderInstallFailed(errorCode: Int, recoveryIntent: Intent?) {
        // Show a notification for the Google Play services error.
        GoogleApiAvailability.getInstance().showErrorNotification(this@MainApplication, errorCode)
      }
    }
    // This call returns at once, and the listener reports the outcome later.
    ProviderInstaller.installIfNeededAsync(this, providerInstallListener)
  }

  private fun fetchRemoteConfig() {
    // Fetch remote config (cached values younger than 2 hours are reused) and activate it on success
    FirebaseRemoteConfig.getInstance().also { config ->
      config.fetch(7200L).addOnSuccessListener {
        // Fetched values only take effect once activated. After a failed fetch, the previously
        // active values stay in use.
        config.activate()
      }
    }
  }
}
