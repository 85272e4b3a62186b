/*
 * Tests the Sparkle React Native module under Robolectric. The module is obtained through
 * SparklePackage with a real application context. Each promise-returning method is driven through
 * a small Promise that settles a future the test blocks on. The tests cover the queue of callbacks
 * that wait for the SDK, the mapping of test device identifiers, the stored legacy consent string,
 * and the advertising info that is read from secure settings.
 */
package com.dallatro

import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.ads.MobileAds
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SparkleModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * getModule is asked for "Sparkle", and the cast checks that this name yields a SparkleModule.
   */
  private val module = SparklePackage().getModule("Sparkle", ReactApplicationContext(app)) as SparkleModule

  /**
   * Settled turns the callback-style Promise into a blocking value. resolve completes the future.
   * reject completes it exceptionally with the given throwable, or with an Exception built from
   * the message, so get rethrows a rejection. get gives up with a TimeoutException after 5
   * seconds.
   */
  private class Settled : Promise {
    val result = CompletableFuture<Any?>()
    override fun resolve(value: Any?) { result.complete(value) }
    override fun reject(code: String, message: String?, throwable: Throwable?) { result.completeExceptionally(throwable ?: Exception(message)) }
    fun get(): Any? = result.get(5, TimeUnit.SECONDS)
  }

  /**
   * call passes a fresh Settled to a method reference such as module::getLegacyConsent and returns
   * whatever it resolved with.
   */
  private fun call(method: (Promise) -> Unit) = Settled().also(method).get()

  @Test fun initializeRunsQueuedCallbacksOnceTheSdkCompletes() {
    module.initialize()
    val ran = mutableListOf<String>()
    // Before the SDK's initialization has completed, whenReady only queues the callback, so the
    // list is still empty.
    SparkleModule.whenReady { ran += "queued" }
    assertEquals(emptyList<String>(), ran)
    // Idling the main looper lets initialization complete, which runs the queued callback. From
    // then on, whenReady runs its callback at once, giving the order "queued", "at once".
    shadowOf(Looper.getMainLooper()).idle()
    SparkleModule.whenReady { ran += "at once" }
    assertEquals(listOf("queued", "at once"), ran)
  }

  @Test fun setRequestConfigurationMapsTheEmulator() {
    // "EMULATOR" comes out as a fixed identifier in the SDK's request configuration, while other
    // identifiers pass through unchanged and in order.
    module.setRequestConfiguration("""{"testDeviceIdentifiers":["EMULATOR","33BE2250B43518CCDA7DE426D04EE231"]}""")
    assertEquals(listOf("B3EEABB8EE11C2BE770B684D95219ECB", "333422B3F7088CEC57E7E9C24342C760"),
      MobileAds.getRequestConfiguration().testDeviceIds)
  }

  private fun consent(value: String?): ReadableMap = Arguments.makeNativeMap(mapOf("uspString" to value))

  /**
   * getLegacyConsent resolves null before any update. A value is written under
   * "IABUSPrivacy_String" in the default preferences, a null value leaves the stored one in place,
   * and an empty string removes the key.
   */
  @Test fun legacyConsentIsSetKeptOnNullAndRemovedByEmpty() {
    assertNull(call(module::getLegacyConsent))
    module.updateLegacyConsent(consent("1YNN"))
    assertEquals("1YNN", SparkleModule.defaultPreferences(app).getString("IABUSPrivacy_String", null))
    module.updateLegacyConsent(consent(null))
    assertEquals("1YNN", call(module::getLegacyConsent))
    module.updateLegacyConsent(consent(""))
    assertFalse(SparkleModule.defaultPreferences(app).contains("IABUSPrivacy_String"))
  }

  @Test fun advertisingInfoAndTrackingPermission() {
    // With "limit_ad_tracking" set to 1, "enabled" is false; the id is 36 characters long.
    Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", 1)
    val info = (call(module::getAdvertisingInfo) as ReadableMap).toHashMap()
    assertEquals(36, (info["id"] as String).length)
    assertEquals(false, info["enabled"])
    Settings.Secure.putInt(app.contentResolver, "limit_ad_tracking", 0)
    // After the setting is switched to 0, the same id comes back with "enabled" true, so the id
    // stays stable across calls.
    assertEquals(info["id"] to true, (call(module::getAdvertisingInfo) as ReadableMap).let { it.getString("id") to it.getBoolean("enabled") })
    assertEquals("authorized", call(module::requestTrackingPermission))
  }
}
