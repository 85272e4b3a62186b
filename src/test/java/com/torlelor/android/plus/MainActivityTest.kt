/*
 * Boots MainActivity under Robolectric with its real MainApplication and checks what the activity
 * wires up. That covers the React root view and its launch options, back handling, new intents,
 * layout after a configuration change, focus delivery to the React context, cache trimming,
 * ComScore foreground notices and the install referrer connection. Most tests build the activity
 * with setup, which creates, starts and resumes it. The focus and referrer tests stop earlier to
 * look at what happens before or at create.
 */
package com.torlelor.android.plus

import android.content.ComponentCallbacks2
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.ReactRootView
import com.facebook.react.modules.i18nmanager.I18nUtil
import com.torlelor.comscore.ComScoreInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowProcess
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app get() = RuntimeEnvironment.getApplication() as MainApplication

  private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  private fun rootView(activity: MainActivity) =
    activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView

  @Test fun appStartsWithItsMainComponentAndPackages() {
    val activity = start()
    assertEquals("HorseshoeApp", rootView(activity).jsModuleName)
    assertNotNull(app.reactHost.currentReactContext!!.getNativeModule("StreamSense"))
    assertTrue(app.getSharedPreferences(I18nUtil.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getBoolean(I18nUtil.KEY_FOR_PREFS_ALLOWRTL, false))
  }

  @Test fun launchOptionsCarryTheLaunchTimestamp() {
    val before = System.currentTimeMillis()
    val stamp = rootView(start()).appProperties!!.getString("appLaunchTimestamp")!!.toLong()
    // The timestamp is a string of milliseconds and must fall between the times read before and
    // after start.
    assertTrue(stamp in before..System.currentTimeMillis())
  }

  @Test fun backMovesTheTaskToTheBackOrFinishesWhenNotRoot() {
    val root = start()
    // As task root, back moves the task to the back and the activity stays. Once shadowed as not
    // root, back finishes it.
    root.onBackPressed()
    assertTrue(shadowOf(root).isTaskMovedToBack)
    assertFalse(root.isFinishing)
    val other = start()
    shadowOf(other).setIsTaskRoot(false)
    other.onBackPressed()
    assertTrue(other.isFinishing)
  }

  @Test fun newIntentReplacesTheIntentOnlyWithData() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val withData = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/show/1"))
    controller.newIntent(withData)
    // An intent without data leaves the earlier one in place.
    controller.newIntent(Intent("no.data"))
    assertEquals(withData, controller.get().intent)
  }

  @Test fun configurationChangeLaysTheContentOutNowAndOnceMore() {
    val activity = start()
    val content = activity.findViewById<View>(android.R.id.content)!!
    // Laying out clears the request, so the later check sees only what the configuration change
    // asks for.
    content.layout(0, 0, 100, 100)
    activity.onConfigurationChanged(Configuration(activity.resources.configuration))
    assertTrue(content.isLayoutRequested)
    content.layout(0, 0, 100, 100)
    assertFalse(content.isLayoutRequested)
    var laidOutAgain = false
    // Runs queued tasks one at a time and notes whether any of them asks for layout again.
    // Checking after each task keeps a request seen even if a later task clears it.
    while (!shadowOf(Looper.getMainLooper()).isIdle) {
      shadowOf(Looper.getMainLooper()).runOneTask()
      laidOutAgain = laidOutAgain || content.isLayoutRequested
    }
    assertTrue(laidOutAgain)
  }

  @Test fun focusBeforeTheReactContextIsHeldAndDelivered() {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    // Changes before create are held. Of true then false, only the last, false, reaches the
    // listener, ahead of the two later changes, and the repeated true is not merged.
    controller.get().onWindowFocusChanged(true)
    controller.get().onWindowFocusChanged(false)
    controller.create()
    val seen = mutableListOf<Boolean>()
    app.reactHost.currentReactContext!!.addWindowFocusChangeListener { seen += it }
    controller.get().onWindowFocusChanged(true)
    controller.get().onWindowFocusChanged(true)
    assertEquals(listOf(false, true, true), seen)
  }

  @Test fun trimMemoryClearsFrescoCachesFromRunningCritical() {
    val activity = start()
    val cache = Fresco.getImagePipeline().bitmapMemoryCache
    cache["image"] = "bitmap"
    // A running-low notice keeps the cached entry; only running-critical empties the cache.
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
    assertEquals(1, cache.size)
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
    assertTrue(cache.isEmpty())
  }

  @Implements(ComScoreInitializer::class)
  class ShadowComScoreInitializer {
    /**
     * The shadow records calls in a shared list instead of running the real initializer;
     * instrumentedPackages lets Robolectric apply it to that package.
     */
    @Implementation fun notifyEnterForeground() { calls += "enter" }
    @Implementation fun notifyExitForeground() { calls += "exit" }
    companion object { val calls = mutableListOf<String>() }
  }

  @Test @Config(shadows = [ShadowComScoreInitializer::class], instrumentedPackages = ["com.torlelor.comscore"])
  fun resumeAndPauseNotifyComScore() {
    // The list is static, so it is emptied first to hold only this test's calls.
    ShadowComScoreInitializer.calls.clear()
    Robolectric.buildActivity(MainActivity::class.java).setup().pause()
    assertEquals(listOf("enter", "exit"), ShadowComScoreInitializer.calls)
  }

  @Test fun installReferrerConnectsOnCreateAndIsCleanedUpOnDestroy() {
    val pm = shadowOf(app.packageManager)
    // Installing com.android.vending with a service that answers the bind action lets the bind
    // made during create succeed.
    pm.installPackage(PackageInfo().apply { packageName = "com.android.vending"; longVersionCode = 80837300 })
    val service = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
    pm.addServiceIfNotPresent(service)
    pm.addIntentFilterForService(service, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
    val controller = Robolectric.buildActivity(MainActivity::class.java).create()
    assertEquals(1, shadowOf(app).boundServiceConnections.size)
    assertTrue(shadowOf(app).unboundServiceConnections.isEmpty())
    // onDestroy ends the process: the JVM's exit is refused here, so that the test can look at what came before.
    System.setSecurityManager(object : SecurityManager() {
      override fun checkPermission(perm: Permission) {}
      override fun checkExit(status: Int) = throw SecurityException("exit $status")
    })
    try {
      controller.destroy()
    } catch (expected: SecurityException) {
    } finally {
      System.setSecurityManager(null)
    }
    assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()))
  }
}
