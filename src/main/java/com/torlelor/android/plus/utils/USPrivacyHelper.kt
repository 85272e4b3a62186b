/*
 * Returns the app's default preferences and writes the one privacy key in them. Writing and
 * reading use the same default file, so the key is found where it was written.
 */
package com.torlelor.android.plus.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * The IAB US Privacy (CCPA) signal lives in the app's default preferences under
 * `IABUSPrivacy_String`, where ad SDKs and the Sparkle module read it.
 */
object USPrivacyHelper {
  const val IAB_US_PRIVACY_STRING_KEY = "IABUSPrivacy_String"

  @JvmStatic
  fun getSharedPreferencesForIabSignal(context: Context): SharedPreferences =
    PreferenceManager.getDefaultSharedPreferences(context)

  /** Stores the CCPA consent string; a null value removes it. */
  @JvmStatic
  fun updateCcpaConsentStringInNativeStorage(preferences: SharedPreferences, ccpaConsentString: String?) {
    // apply saves in the background, so this returns before the value reaches disk.
    preferences.edit().putString(IAB_US_PRIVACY_STRING_KEY, ccpaConsentString).apply()
  }
}
