/*
 * Saves uncaught exceptions whose stack touches SDK classes as JSON in SharedPreferences, then
 * passes each crash on to another handler. uncaughtException checks appId, application and stack
 * origin, claims the one-shot hasReported flag, turns buildReport's map into JSON and commits it.
 * runInitialLoad reads the same preferences key later, using the appId and application fields set
 * here.
 */
package com.dalvitro.mobile_sdk.exception_handler

import android.app.Application
import android.content.Context
import com.dalvitro.mobile_sdk.configurations.ConfigConstants
import com.dalvitro.mobile_sdk.configurations.ReportKeys
import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide crash reporter. Saves the SDK's uncaught-exception payload to
 * [android.content.SharedPreferences] and chains any previous default handler.
 */
internal object CrashReporter : Thread.UncaughtExceptionHandler {

    val mutex = Mutex()
    val isStarted = AtomicBoolean(false)
    val isRunning = AtomicBoolean(false)
    /**
     * Set by the first saved crash; any later crash in this process is still passed on but not
     * saved.
     */
    val hasReported = AtomicBoolean(false)

    /**
     * Skipped if it is this object, and the current default handler is used instead.
     */
    @Volatile
    var previousHandler: Thread.UncaughtExceptionHandler? = null

    // App id and application used to reach SharedPreferences; nothing is
    // recorded while either is null.
    @Volatile
    var appId: String? = null

    @Volatile
    var application: Application? = null

    /**
     * The timestamp is whole epoch seconds because integer division truncates: 5_999 ms gives 5.
     */
    fun buildReport(throwable: Throwable, appId: String): HashMap<String, Any?> {
        val payload = HashMap<String, Any?>()
        val stackSymbols = ArrayList<String>()
        throwable.stackTrace.forEach { element ->
            stackSymbols.add(element.toString())
        }
        payload[ReportKeys.EXCEPTION_CALL_STACK_SYMBOLS.key()] = stackSymbols
        payload[ReportKeys.EXCEPTION_NAME.key()] = throwable.toString()
        payload[ReportKeys.EXCEPTION_REASON.key()] = throwable.message ?: ""
        payload[ReportKeys.TIMESTAMP.key()] = Date().time / 1000
        payload[ReportKeys.APP_ID.key()] = appId
        return payload
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val appId = this.appId
            val application = this.application
            if (appId == null || application == null || !isFromSdk(throwable)) return
            // compareAndSet lets only one thread save, even if several crash at once.
            if (!hasReported.compareAndSet(false, true)) return

            val payload = buildReport(throwable, appId)
            val json = JSONObject()
            for ((key, value) in payload) {
                // wrap turns the stack list into a JSONArray; putOpt skips a key whose wrapped
                // value is null.
                json.putOpt(key, JSONObject.wrap(value))
            }
            val exceptionJSON = json.toString()
            try {
                val prefs = application.getSharedPreferences(
                    ConfigConstants.prefsName(appId),
                    Context.MODE_PRIVATE
                )
                // commit blocks until the write is done, which matters because the process is
                // about to end.
                prefs.edit().putString(LocalDataKey.EXCEPTION.key, exceptionJSON).commit()
            } catch (e: Exception) {
            }
        } catch (e: Exception) {
        } finally {
            // Hand the crash on to the previous or the default handler, never to this one.
            val fallback = previousHandler?.takeIf { it !== this }
                ?: Thread.getDefaultUncaughtExceptionHandler()?.takeIf { it !== this }
            fallback?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Any frame with the prefix counts, so an app crash that passes through SDK code also matches.
     */
    fun isFromSdk(throwable: Throwable): Boolean =
        throwable.stackTrace.any {
            it.className.startsWith("com.dalvitro.mobile_sdk")
        }
}
