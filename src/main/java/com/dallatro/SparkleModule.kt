/*
 * Bridges ads and privacy consent to React Native: it starts the Mobile Ads SDK, applies request
 * configuration, reads the advertising ID, and stores the US privacy string in default shared
 * preferences. A companion flag and queue, guarded by one lock, hold work passed to whenReady
 * until MobileAds initialization completes; initialize and onCatalystInstanceDestroy reset both.
 */
package com.dallatro

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import kotlin.concurrent.thread

import org.json.JSONObject

class SparkleModule(reactContext: ReactApplicationContext) : NativeSparkleSpec(reactContext) {

    companion object {
        const val NAME = "Sparkle"

        const val USP_STRING_KEY = "IABUSPrivacy_String"

        /**
         * Lives in the companion, so every module instance shares it; it is only touched while
         * holding lock.
         */
        private var initialized = false
        private val lock = Any()
        private val pendingCallbacks = mutableListOf<() -> Unit>()

        fun defaultPreferences(context: Context): SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(context)

        fun whenReady(callback: () -> Unit) {
            synchronized(lock) {
                // Once ready, the callback runs at once on the caller's thread; otherwise it waits
                // for the initialize completion.
                if (initialized) callback() else pendingCallbacks.add(callback)
            }
        }
    }

    override fun initialize() {
        synchronized(lock) {
            // Resetting first drops callbacks queued in an earlier session, so new ones wait for
            // this initialization.
            initialized = false
            pendingCallbacks.clear()
        }

        MobileAds.initialize(reactApplicationContext.applicationContext) { _ ->
            synchronized(lock) {
                initialized = true
                // Queued callbacks run in the order they were added, while the lock is still held.
                pendingCallbacks.forEach { it() }
                pendingCallbacks.clear()
            }
        }
    }

    override fun onCatalystInstanceDestroy() {
        synchronized(lock) {
            initialized = false
            pendingCallbacks.clear()
        }
    }

    override fun setRequestConfiguration(config: String) {
        val json = JSONObject(config)
        val builder = RequestConfiguration.Builder()

        // If the key is absent, no test IDs are set; for example, ["EMULATOR", "abc"] becomes the
        // emulator ID followed by "abc".
        json.optJSONArray("testDeviceIdentifiers")?.let { array ->
            val ids = (0 until array.length()).map { index ->
                val value = array.getString(index)
                // "EMULATOR" maps to the emulator's test device id
                if (value == "EMULATOR") "B3EEABB8EE11C2BE770B684D95219ECB" else value
            }
            builder.setTestDeviceIds(ids)
        }

        // Each call starts from a fresh builder; malformed JSON throws earlier, at the JSONObject
        // constructor.
        MobileAds.setRequestConfiguration(builder.build())
    }

    override fun getLegacyConsent(promise: Promise) {
        // Resolves null when nothing has been stored.
        val value = defaultPreferences(reactApplicationContext).getString(USP_STRING_KEY, null)
        promise.resolve(value)
    }

    override fun getAdvertisingInfo(promise: Promise) {
        // The ID lookup blocks and may not run on the main thread, so a new thread settles the
        // promise.
        thread(name = "AdIdFetcher") {
            try {
                val info = AdvertisingIdClient.getAdvertisingIdInfo(reactApplicationContext)
                val result = Arguments.createMap().apply {
                    putString("id", info.id)
                    // "enabled" is the inverse of the limit-ad-tracking flag.
                    putBoolean("enabled", !info.isLimitAdTrackingEnabled)
                }
                promise.resolve(result)
            } catch (exception: Exception) {
                promise.reject(exception)
            }
        }
    }

    override fun updateLegacyConsent(consent: ReadableMap) {
        val usp = consent.getString("uspString")

        // A non-empty string is stored and an empty one removes the key, while null leaves the
        // stored value as it is; commit writes synchronously.
        if (!usp.isNullOrEmpty()) {
            defaultPreferences(reactApplicationContext)
                .edit()
                .putString(USP_STRING_KEY, usp)
                .commit()
        } else if (usp != null) {
            defaultPreferences(reactApplicationContext)
                .edit()
                .remove(USP_STRING_KEY)
                .commit()
        }
    }

    override fun requestTrackingPermission(promise: Promise) {
        // Always resolves "authorized" without showing any prompt.
        promise.resolve("authorized")
    }
}
