/*
 * startEvent stamps a session event with the current wall-clock time and saves the whole map as a
 * JSON object keyed by event name. getDurationsJson later reports, for every known event, how long
 * ago it was stamped. Both paths first await one shared restore of the stored map. Every read or
 * write of the map and of loadDeferred happens on a one-thread dispatcher, so no locks are used.
 */
package com.dalvitro.mobile_sdk.detections.session

import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.local_data.LocalDataStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/*
Tracks a persisted Map<SessionEvent, start time in ms> (singleton) to measure activity lifecycle durations.
Stored events are loaded from storage on a single-threaded coroutine into the durations map
before the map is read or updated.
 */
object ActivityDurationTracker {
    /**
     * Parallelism of one serializes every coroutine that touches durations and loadDeferred, which
     * keeps the plain mutable map consistent.
     */
    private val singleThreadDispatcher = Dispatchers.Default.limitedParallelism(1)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and later startEvent calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + singleThreadDispatcher)
    private val durations = mutableMapOf<SessionEvent, Long>()
    private var loaded = false
    /**
     * Cached restore job, created on first use and awaited by every later call, so restoreEvents
     * runs at most once per process.
     */
    private var loadDeferred: Deferred<*>? = null

    private suspend fun restoreEvents() {
        try {
            val json = LocalDataStore.getString(LocalDataKey.SDK_LAST_ACTIVITY_EVENTS, "general_app_id")
                ?: run {
                    loaded = true
                    return
                }

            val jsonObject = JSONObject(json)
            val iterator = jsonObject.keys()
            while(iterator.hasNext()){
                val key = iterator.next()
                try {
                    val ms = jsonObject.getLong(key)
                    EventLookup.findEvent(key)?.let { event ->
                        if (!durations.containsKey(event)) {
                            durations[event] = ms
                        }
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // skip malformed entries
                }
            }

            loaded = true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            loaded = false
        }
    }

    suspend fun getDurationsJson(): JSONArray {
        val snapshot = withContext(singleThreadDispatcher) {
            // make sure durations are loaded from storage first before reading them
            (loadDeferred ?: scope.async { restoreEvents() }.also { loadDeferred = it }).await()
            durations.toMap() to System.currentTimeMillis()
        }

        val (snapshotDurations, now) = snapshot
        val result = JSONArray()

        for (event in SessionEvent.all) {
            val start = snapshotDurations[event]

            // Elapsed time since the stamp: for example, start 1000 and now 4500 give 3500. Events
            // never stamped report -1.
            val duration = if (start != null) now - start else -1L

            result.put(
                JSONObject()
                    .put("event", event.name)
                    .put("duration_ms", duration)
            )
        }

        return result
    }

    private suspend fun persistEvents(events: Map<SessionEvent, Long>) {
        try {
            val jsonObject = JSONObject()

            for((key, value) in events) {
                jsonObject.put(key.name, value)
            }

            val json = jsonObject.toString()
            LocalDataStore.setString(json, LocalDataKey.SDK_LAST_ACTIVITY_EVENTS, "general_app_id")
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // persisting is best effort
        }
    }

    fun startEvent(event : SessionEvent) {
           // The time is taken before launching, so the stamp reflects this call rather than when
           // the queued coroutine runs.
           val now = System.currentTimeMillis()
            scope.launch {
                // make sure durations are loaded from storage first before start a new record
                (loadDeferred ?: scope.async { restoreEvents() }.also { loadDeferred = it }).await()

                val toPersist = withContext(singleThreadDispatcher) {
                    durations[event] = now
                    durations.toMap()
                }

                // Saves a copy of the full map, so each call rewrites every stored event, not just
                // this one.
                persistEvents(toPersist)
            }
    }
}
