/*
 * Keeps an in-memory copy of Preferences DataStore values so reads are fast and writes appear at
 * once, with disk writes done in the background. At construction a background coroutine loads
 * every stored entry into the map. Each getter waits a bounded time for that load, then reads only
 * memory. Each setter changes memory under the lock and launches a timed DataStore edit; if the
 * edit fails, the entry is rolled back and a failure flag is set. awaitPendingWrites waits for the
 * latest write and reports any failure, and all keys are namespaced through prefixedKey.
 */
package com.dalvitro.mobile_sdk.local_data

import android.app.Application
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.dalvitro.mobile_sdk.configurations.ConfigConstants
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

internal class DataStoreCache(
    internal val application: Application,
) : PreferenceStorage {
    // Most recently launched disk write.
    @Volatile
    private var writeJob: Job? = null

    // Read and reset by awaitPendingWrites, which reports false while it is set.
    internal val writesPending = AtomicBoolean(false)

    // Guards cache updates together with the launch of their disk writes.
    internal val lock = Any()
    /**
     * Keys are prefixed names, values are the raw typed values. ConcurrentHashMap cannot hold
     * null, so setting a value to null is a removal, and a missing key reads as null.
     */
    internal val cache = ConcurrentHashMap<String, Any>()

    // Keys written before the initial load finished; the loader must not overwrite them.
    internal val pendingKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())

    private fun markPending(key: String) {
        // Keys are recorded only until the load completes, whether it succeeded or failed, because
        // the loader runs once and never checks the set again.
        if (!cacheLoaded.isCompleted) pendingKeys.add(key)
    }

    // Completed once the initial load from disk has finished.
    internal val cacheLoaded = CompletableDeferred<Unit>()

    /**
     * The loader holds the lock for its whole pass, so each setter runs either wholly before it or
     * wholly after it. Before: the key is pending and the disk value is skipped. After: the setter
     * overwrites the loaded value. Without pendingKeys, putIfAbsent alone would bring back a value
     * that was deleted with null before the load ran.
     */
    init {
        // Load everything stored on disk into memory in the background.
        scope.launch {
            try {
                val stored = application.dataStore.data.first()
                synchronized(lock) {
                    stored.asMap().forEach { (storedKey, value) ->
                        if (!pendingKeys.contains(storedKey.name)) cache.putIfAbsent(storedKey.name, value)
                    }
                    // Completing inside the lock means no setter can see the load as unfinished
                    // once the loader has already passed its key.
                    cacheLoaded.complete(Unit)
                }
            } catch (e: Exception) {
                // A failed load is not retried. Getters then see only the values set in this
                // process.
                cacheLoaded.completeExceptionally(e)
            }
        }
    }

    /**
     * Returns true once the load has succeeded. It returns false after 10 s or on a load failure.
     * Getters ignore the result and read whatever is in memory, and each call after a timeout
     * waits again.
     */
    private suspend fun awaitCacheLoad(): Boolean {
        // TimeoutCancellationException is a subclass of CancellationException, so it must be
        // caught first, or a timeout would be rethrown as a cancellation.
        try {
            withTimeout(CACHE_LOAD_TIMEOUT_MS) {
                cacheLoaded.await()
            }
            return true
        } catch (e: TimeoutCancellationException) {
            LogSubmitter.submitLog(
                hashMapOf(LogField.USER_INFO.value to "timed out waiting for DataStore cache load")
            )
        } catch (e: CancellationException) {
            // Cancellation is not a load failure; let it propagate.
            throw e
        } catch (e: Exception) {
            LogSubmitter.submitLog(
                hashMapOf(LogField.USER_INFO.value to "DataStore cache load failed")
            )
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getString(dataKey: LocalDataKey, key: String): String? {
        awaitCacheLoad()
        // as? gives null when the stored type differs, e.g. an Int saved under the same name and
        // read through getString.
        return cache[dataKey.prefixedKey(key)] as? String
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getInt(dataKey: LocalDataKey, key: String): Int? {
        awaitCacheLoad()
        return cache[dataKey.prefixedKey(key)] as? Int
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getLong(dataKey: LocalDataKey, key: String): Long? {
        awaitCacheLoad()
        return cache[dataKey.prefixedKey(key)] as? Long
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getBoolean(dataKey: LocalDataKey, key: String): Boolean? {
        awaitCacheLoad()
        return cache[dataKey.prefixedKey(key)] as? Boolean
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun getStringSet(dataKey: LocalDataKey, key: String): Set<String>? {
        awaitCacheLoad()
        // The cast is unchecked, so the element types of the set are not verified.
        return (cache[dataKey.prefixedKey(key)] as? Set<String>)?.toSet() // defensive copy
    }

    /**
     * Memory changes synchronously, so a get right after this sees the new value before it reaches
     * disk. oldValue is kept for rollback. writeJob is replaced, so only the newest write is
     * tracked.
     */
    override suspend fun setString(value: String?, dataKey: LocalDataKey, key: String) {
        val prefixedKey = dataKey.prefixedKey(key)
        synchronized(lock) {
            markPending(prefixedKey)
            // put and remove both return the previous value, or null if there was none, which
            // restoreEntry uses.
            val oldValue = if (value == null) cache.remove(prefixedKey) else cache.put(prefixedKey, value)
            writeJob = scope.launch {
                runCatching {
                    cachedEdit { prefs ->
                        val prefKey = stringPreferencesKey(prefixedKey)
                        if (value == null) prefs.remove(prefKey) else prefs.set(prefKey, value)
                    }
                }.onFailure {
                    // Runs on any failure, including the 10 s timeout in cachedEdit.
                    restoreEntry(prefixedKey, value, oldValue)
                    writesPending.set(true)
                }
            }
        }
    }

    /**
     * Same flow as setString, with an Int key type.
     */
    override suspend fun setInt(value: Int?, dataKey: LocalDataKey, key: String) {
        val prefixedKey = dataKey.prefixedKey(key)
        synchronized(lock) {
            markPending(prefixedKey)
            val oldValue = if (value == null) cache.remove(prefixedKey) else cache.put(prefixedKey, value)
            writeJob = scope.launch {
                runCatching {
                    cachedEdit { prefs ->
                        val prefKey = intPreferencesKey(prefixedKey)
                        if (value == null) prefs.remove(prefKey) else prefs.set(prefKey, value)
                    }
                }.onFailure {
                    restoreEntry(prefixedKey, value, oldValue)
                    writesPending.set(true)
                }
            }
        }
    }

    /**
     * Same flow as setString, with a Long key type.
     */
    override suspend fun setLong(value: Long?, dataKey: LocalDataKey, key: String) {
        val prefixedKey = dataKey.prefixedKey(key)
        synchronized(lock) {
            markPending(prefixedKey)
            val oldValue = if (value == null) cache.remove(prefixedKey) else cache.put(prefixedKey, value)
            writeJob = scope.launch {
                runCatching {
                    cachedEdit { prefs ->
                        val prefKey = longPreferencesKey(prefixedKey)
                        if (value == null) prefs.remove(prefKey) else prefs.set(prefKey, value)
                    }
                }.onFailure {
                    restoreEntry(prefixedKey, value, oldValue)
                    writesPending.set(true)
                }
            }
        }
    }

    /**
     * Same flow as setString, with a Boolean key type.
     */
    override suspend fun setBoolean(value: Boolean?, dataKey: LocalDataKey, key: String) {
        val prefixedKey = dataKey.prefixedKey(key)
        synchronized(lock) {
            markPending(prefixedKey)
            val oldValue = if (value == null) cache.remove(prefixedKey) else cache.put(prefixedKey, value)
            writeJob = scope.launch {
                runCatching {
                    cachedEdit { prefs ->
                        val prefKey = booleanPreferencesKey(prefixedKey)
                        if (value == null) prefs.remove(prefKey) else prefs.set(prefKey, value)
                    }
                }.onFailure {
                    restoreEntry(prefixedKey, value, oldValue)
                    writesPending.set(true)
                }
            }
        }
    }

    override suspend fun setStringSet(values: Set<String>?, dataKey: LocalDataKey, key: String) {
        val prefixedKey = dataKey.prefixedKey(key)
        // The copy taken here is both cached and written, so later changes to the caller's set
        // reach neither.
        val defensiveCopy = values?.toSet()
        synchronized(lock) {
            markPending(prefixedKey)
            val oldValue = if (defensiveCopy == null) cache.remove(prefixedKey) else cache.put(prefixedKey, defensiveCopy)
            writeJob = scope.launch {
                runCatching {
                    cachedEdit { prefs ->
                        val prefKey = stringSetPreferencesKey(prefixedKey)
                        if (defensiveCopy == null) prefs.remove(prefKey) else prefs.set(prefKey, defensiveCopy)
                    }
                }.onFailure {
                    restoreEntry(prefixedKey, defensiveCopy, oldValue)
                    writesPending.set(true)
                }
            }
        }
    }

    // Undoes a cache change whose disk write failed, unless the entry has changed since.
    internal fun restoreEntry(key: String, expectedValue: Any?, oldValue: Any?) {
        // Example: a set from "a" to "b" that fails is reverted to "a" only if the entry is still
        // "b". A newer value is kept.
        if (expectedValue != null) {
            if (oldValue != null) {
                cache.replace(key, expectedValue, oldValue)
            } else {
                // A new entry that fails to write is removed, but only if it still holds the value
                // that failed.
                cache.remove(key, expectedValue)
            }
        } else if (oldValue != null) {
            // A failed deletion puts the old value back only if nothing has been set since.
            cache.putIfAbsent(key, oldValue)
        }
    }

    /**
     * Bounds each DataStore edit to WRITE_TIMEOUT_MS. A timeout throws, so the caller's
     * runCatching rolls back.
     */
    internal suspend fun cachedEdit(
        block: suspend (MutablePreferences) -> Unit,
    ) {
        withTimeout(WRITE_TIMEOUT_MS) {
            application.dataStore.edit(block)
        }
    }

    /**
     * Removes every LocalDataKey entry for this feature from memory at once. The disk edit then
     * deletes stored keys by name, whatever their value type.
     */
    override suspend fun clearAll(feature: String) {
        synchronized(lock) {
            LocalDataKey.all.forEach { markPending(it.prefixedKey(feature)) }
            // Only entries that existed are recorded, so the rollback restores just those.
            val oldValues = HashMap<String, Any>()
            LocalDataKey.all.forEach { key ->
                val k = key.prefixedKey(feature)
                val old = cache.remove(k)
                if (old != null) oldValues[k] = old
            }
            writeJob = scope.launch {
                runCatching {
                    cachedEdit { prefs ->
                        val names = LocalDataKey.all.map { it.prefixedKey(feature) }
                        prefs.asMap().keys.filter { it.name in names }.forEach { prefs.remove(it) }
                    }
                }.onFailure {
                    // An expectedValue of null means each entry is put back only if it is still
                    // absent.
                    oldValues.forEach { (k, v) -> restoreEntry(k, null, v) }
                    writesPending.set(true)
                }
            }
        }
    }

    /**
     * Returns true only if the newest write has finished within 30 s and no write has failed since
     * the last call.
     */
    override suspend fun awaitPendingWrites(): Boolean {
        try {
            withTimeout(AWAIT_WRITES_TIMEOUT_MS) {
                // Loops because a setter may replace writeJob while this coroutine is joining. It
                // stops once the latest job is found finished.
                while (true) {
                    // writeJob is read under the lock, so it is not taken halfway through a setter
                    // that holds the lock.
                    val job = synchronized(lock) {
                        writeJob?.takeIf { !it.isCompleted }
                    }
                    if (job != null) {
                        job.join()
                    } else {
                        break
                    }
                }
            }
            // getAndSet clears the flag, so each run of failures is reported by one call only.
            return !writesPending.getAndSet(false)
        } catch (e: TimeoutCancellationException) {
            LogSubmitter.submitLog(
                hashMapOf(LogField.USER_INFO.value to "awaitPendingWrites timed out after ${AWAIT_WRITES_TIMEOUT_MS}ms")
            )
        } catch (e: CancellationException) {
            // Cancellation of the caller must propagate.
            throw e
        } catch (e: Exception) {
            LogSubmitter.submitLog(
                hashMapOf(LogField.USER_INFO.value to "awaitPendingWrites failed")
            )
        }
        // On timeout or error the flag is left set, so a later call still reports the failure.
        return false
    }

    companion object {
        private const val AWAIT_WRITES_TIMEOUT_MS = 30_000L
        /**
         * Shared by all instances. SupervisorJob keeps one failed coroutine from cancelling the
         * others, and limitedParallelism(1) lets only one of its coroutines run at a time.
         */
        private val scope = CoroutineScope(
            SupervisorJob() + Dispatchers.IO.limitedParallelism(1) +
                CoroutineExceptionHandler { _, throwable ->
                    throwable.printStackTrace()
                },
        )
        private const val CACHE_LOAD_TIMEOUT_MS = 10_000L
        private const val WRITE_TIMEOUT_MS = 10_000L

        /**
         * Builds "normalized key" + "." + the LocalDataKey's key. Example: key "f" with a data key
         * whose key is "x" gives normalize("f") + ".x". clearAll matches entries by this same
         * form.
         */
        internal fun LocalDataKey.prefixedKey(key: String): String =
            "${ConfigConstants.normalize(key)}.${this.key}"
    }
}
