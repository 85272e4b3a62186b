package com.torlelor.android.plus

import android.content.ComponentCallbacks2
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Process
import android.view.View
import com.torlelor.android.plus.utils.PlayInstallReferrerTracker
import com.torlelor.comscore.ComScoreInitializer
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  private var installReferrerTracker: PlayInstallReferrerTracker? = null

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "HorseshoeApp"

  /**
   * Returns the instance of the [ReactActivityDelegate]: a {@link DefaultReactActivityDelegate}
   * wrapped for Expo modules, whose launch options carry the app launch timestamp.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
            this,
            true,
            object : DefaultReactActivityDelegate(
                    this,
                    mainComponentName,
                    fabricEnabled
            ){
              override fun getLaunchOptions(): Bundle {
                // The timestamp is read each time launch options are requested. It is stored as
                // epoch milliseconds in a string.
                return Bundle().apply {
                  // Add some initial properties from the Android platform
                  putString("appLaunchTimestamp", System.currentTimeMillis().toString())
                }
              }
            }
    )
  }

  /**
   * Moves the task to the back instead of finishing the activity; if that is not possible,
   * the default back behaviour is used.
   */
  override fun invokeDefaultOnBackPressed() {
    // moveTaskToBack(false) only succeeds when this activity is the root of its task.
    if (!this.moveTaskToBack(false)) {
      // For non-root activities, use the default implementation to finish them.
      super.invokeDefaultOnBackPressed()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    this.installReferrerTracker?.cleanup()
    this.installReferrerTracker = null
    // Every destroy of this activity ends the process. Tracker cleanup therefore has to come
    // before these calls.
    finishAffinity()
    Process.killProcess(Process.myPid())
    Runtime.getRuntime().exit(1)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // The factory has to be set before super.onCreate, because that call recreates saved fragments
    // through it.
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    super.onCreate(savedInstanceState)

    val tracker = PlayInstallReferrerTracker(this)
    tracker.trackInstallReferrer()
    installReferrerTracker = tracker

    val sharedI18nUtilInstance = I18nUtil.getInstance()
    sharedI18nUtilInstance.allowRTL(applicationContext, true)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Intents without a data uri leave the intent returned by getIntent unchanged.
    if (intent.data != null) {
      setIntent(intent)
    }
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    val rootView = this.findViewById<View>(android.R.id.content) ?: return
    rootView.requestLayout()
    // The posted call runs after the current message, which gives a second layout pass once this
    // change has been handled.
    rootView.post { rootView.requestLayout() }
  }

  private var pendingWindowFocus: Boolean? = null

  /**
   * Focus changes that arrive before the React context exists are held back, keeping only the
   * latest one. Once the context exists, the held value is delivered first. The current value
   * follows only if it differs: held false and now true gives super false, then true.
   */
  override fun onWindowFocusChanged(hasFocus: Boolean) {
    if (this.reactHost?.currentReactContext == null) {
      pendingWindowFocus = hasFocus
      return
    }
    pendingWindowFocus?.let {
      pendingWindowFocus = null
      super.onWindowFocusChanged(it)
      if (it == hasFocus) return
    }
    super.onWindowFocusChanged(hasFocus)
  }

  override fun onResume() {
    super.onResume()
    ComScoreInitializer.notifyEnterForeground()
  }

  override fun onPause() {
    super.onPause()
    ComScoreInitializer.notifyExitForeground()
  }

  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)

    // Levels below RUNNING_CRITICAL are ignored. Critical running pressure and every higher level,
    // such as UI_HIDDEN or the background levels, clear Fresco's memory caches.
    if (level < ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) return

    if (Fresco.hasBeenInitialized()) {
      Fresco.getImagePipeline().clearMemoryCaches()
    }
  }


companion object {
}
}
