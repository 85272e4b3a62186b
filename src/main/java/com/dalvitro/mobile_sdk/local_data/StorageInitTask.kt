/*
 * Runs storage setup under a 30-second limit and records the outcome in
 * LocalDataStore.initDeferred, which the write tasks await before touching storage. Success
 * completes it normally. A timeout or any other exception is logged and completes it exceptionally
 * without being rethrown. Cancellation from outside also completes it exceptionally, but is then
 * rethrown.
 */
package com.dalvitro.mobile_sdk.local_data

import android.app.Application
import com.dalvitro.mobile_sdk.logger.LogField
import com.dalvitro.mobile_sdk.logger.LogSubmitter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class StorageInitTask(
    private val context: Application,
    private val storageType: StorageType,
    private val items: ArrayList<String>
) {
    suspend operator fun invoke() {
        try {
            withTimeout(30_000L) {
                StorageSetup(context, storageType, items).invoke()
            }
        } catch (e: TimeoutCancellationException) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "storage init timed out"))
            LocalDataStore.initDeferred.completeExceptionally(IllegalStateException("storage init timed out", e))
            return
        } catch (ce: CancellationException) {
            LocalDataStore.initDeferred.completeExceptionally(ce)
            throw ce
        } catch (e: Exception) {
            LogSubmitter.submitLog(hashMapOf(LogField.USER_INFO.value to "failed to setup storage. exception: $e"))
            LocalDataStore.initDeferred.completeExceptionally(IllegalStateException("storage is not initialized", e))
            return
        }
        LocalDataStore.initDeferred.complete(Unit)
    }
}
