/*
 * Implements PreferenceStorage on Android SharedPreferences, opening one private preferences file
 * per store name on first use and reusing it afterwards. Every getter and setter resolves its file
 * through preferencesFor, then reads or edits it, logging any ordinary exception through
 * LogSubmitter rather than letting it reach the caller. Failed reads therefore look the same as
 * absent values (null), and failed writes are silent apart from the log. Setters use apply, which
 * returns before the disk write finishes, and awaitPendingWrites forces a synchronous commit of
 * every file opened so far.
 */
package com.dalvitro.mobile_sdk.local_data

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.dalvitro.mobile_sdk.configurations.ConfigConstants
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import java.util.concurrent.CancellationException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class SharedPreferencesStore(
    private val context: Application
) : PreferenceStorage {

    /**
     * Holds each opened store by its caller-facing name; awaitPendingWrites flushes only the files
     * in this map, so a store never touched through preferencesFor is skipped.
     */
    private val preferencesCache = HashMap<String, SharedPreferences>()
    /**
     * Guards preferencesCache, a plain HashMap that is not safe for concurrent use;
     * awaitPendingWrites holds the same lock, so lookups wait while a flush is running.
     */
    private val lock = ReentrantLock()

    private fun preferencesFor(prefsName: String): SharedPreferences =
        lock.withLock {
            preferencesCache.getOrPut(prefsName) {
                // The on-disk file name comes from ConfigConstants.prefsName, not from the raw
                // store name, while the cache is keyed by the raw name.
                context.getSharedPreferences(ConfigConstants.prefsName(prefsName), Context.MODE_PRIVATE)
            }
        }

    override suspend fun getString(key: LocalDataKey, prefsName: String): String? {
        return try {
            preferencesFor(prefsName).getString(key.key, null)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to get string", LogField.ERROR.value to (e.message ?: "<unknown>")))
            null
        }
    }

    override suspend fun getInt(key: LocalDataKey, prefsName: String): Int? {
        try {
            val preferences = preferencesFor(prefsName)
            // The contains check is needed because getInt needs a default: a stored 0 returns 0,
            // while an absent key returns null instead of that default.
            if (preferences.contains(key.key)) {
                return preferences.getInt(key.key, 0)
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to get int", LogField.ERROR.value to (e.message ?: "<unknown>")))
        }
        return null
    }

    override suspend fun getLong(key: LocalDataKey, prefsName: String): Long? {
        return try {
            val preferences = preferencesFor(prefsName)
            if (preferences.contains(key.key)) {
                // As in getInt, a missing key yields null rather than the 0 default.
                preferences.getLong(key.key, 0)
            } else {
                null
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to get long", LogField.ERROR.value to (e.message ?: "<unknown>")))
            null
        }
    }

    override suspend fun getBoolean(key: LocalDataKey, prefsName: String): Boolean? {
        return try {
            val preferences = preferencesFor(prefsName)
            if (preferences.contains(key.key)) {
                // A missing key yields null, so a stored false can be told apart from a value that
                // was never written.
                preferences.getBoolean(key.key, false)
            } else {
                null
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to get boolean", LogField.ERROR.value to (e.message ?: "<unknown>")))
            null
        }
    }

    override suspend fun getStringSet(key: LocalDataKey, prefsName: String): Set<String>? {
        return try {
            // toSet gives the caller its own set instead of the instance SharedPreferences holds,
            // which must not be modified.
            preferencesFor(prefsName).getStringSet(key.key, null)?.toSet()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to get string set for ${key.key} in $prefsName", LogField.ERROR.value to (e.message ?: "<unknown>")))
            null
        }
    }

    override suspend fun setString(value: String?, key: LocalDataKey, prefsName: String) {
        try {
            val editor = preferencesFor(prefsName).edit()
            // Writing a null value through putString removes the key, so a later getString returns
            // null.
            editor.putString(key.key, value)
            // apply updates the in-memory values at once but writes to disk later; call
            // awaitPendingWrites where durability matters.
            editor.apply()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to set string", LogField.ERROR.value to (e.message ?: "<unknown>")))
        }
    }

    override suspend fun setInt(value: Int?, key: LocalDataKey, prefsName: String) {
        try {
            val editor = preferencesFor(prefsName).edit()
            if (value != null) {
                if (editor.putInt(key.key, value) == null) {
                    editor.remove(key.key)
                }
            } else {
                // A null value removes the key, so getInt afterwards returns null rather than a
                // stale number.
                editor.remove(key.key)
            }
            // Nothing is stored until apply, so every branch above ends here.
            editor.apply()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to set int", LogField.ERROR.value to (e.message ?: "<unknown>")))
        }
    }

    override suspend fun setLong(value: Long?, key: LocalDataKey, prefsName: String) {
        try {
            val editor = preferencesFor(prefsName).edit()
            if (value != null) {
                if (editor.putLong(key.key, value) == null) {
                    editor.remove(key.key)
                }
            } else {
                // A null value deletes the key, mirroring setInt.
                editor.remove(key.key)
            }
            editor.apply()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to set long", LogField.ERROR.value to (e.message ?: "<unknown>")))
        }
    }

    override suspend fun setBoolean(value: Boolean?, key: LocalDataKey, prefsName: String) {
        try {
            val editor = preferencesFor(prefsName).edit()
            if (value != null) {
                if (editor.putBoolean(key.key, value) == null) {
                    editor.remove(key.key)
                }
            } else {
                // A null value deletes the key, so getBoolean then returns null.
                editor.remove(key.key)
            }
            editor.apply()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to set boolean", LogField.ERROR.value to (e.message ?: "<unknown>")))
        }
    }

    override suspend fun setStringSet(value: Set<String>?, key: LocalDataKey, prefsName: String) {
        try {
            val editor = preferencesFor(prefsName).edit()
            // The value is copied before storing, so later changes to the caller's set do not
            // alter what was saved; null removes the key.
            editor.putStringSet(key.key, value?.toSet())
            editor.apply()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to set string set", LogField.ERROR.value to (e.message ?: "<unknown>")))
        }
    }

    override suspend fun clearAll(prefsName: String) {
        try {
            // Empties only the file for this store name; other cached stores keep their values.
            preferencesFor(prefsName).edit().clear().apply()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to remove all values", LogField.ERROR.value to (e.message ?: "<unknown>")))
        }
    }

    /**
     * Holds the lock for the whole loop, so no store can be added to the cache while files are
     * being committed.
     */
    override suspend fun awaitPendingWrites(): Boolean = lock.withLock {
        var allSucceeded = true
        for ((name, prefs) in preferencesCache) {
            val committed = prefs.edit()
                .putLong("_hs_last_flush", System.currentTimeMillis())
                .commit()
            // A failure is logged and recorded, but the loop goes on so the remaining files are
            // still committed.
            if (!committed) {
                allSucceeded = false
                LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "awaitPendingWrites commit failed for $name"))
            }
        }
        // The result is true only if every cached file committed; with an empty cache it is true.
        allSucceeded
    }
}
