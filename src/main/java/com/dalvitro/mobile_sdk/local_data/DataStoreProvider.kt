/*
 * Creates the SDK's DataStore on first use and hands the same instance back afterwards.
 */
package com.dalvitro.mobile_sdk.local_data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

@Volatile
private var preferencesStore: DataStore<Preferences>? = null

/** The SDK's one DataStore file; DataStore allows a single instance per file in a process. */
internal val Context.dataStore: DataStore<Preferences>
    get() = preferencesStore ?: synchronized(LocalDataKey::class.java) {
        // The check is repeated inside the lock so that two threads that both saw null do not
        // create two stores for one file.
        preferencesStore ?: PreferenceDataStoreFactory.create {
            File(applicationContext.filesDir, "datastore/com.dalvitro.mobile_sdk.preferences_pb")
        }.also { preferencesStore = it }
    }
