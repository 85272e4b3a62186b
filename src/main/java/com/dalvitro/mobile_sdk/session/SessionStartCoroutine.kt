/*
 * Initializes a `SessionManager` for one app. It stores the app id and a copy of the policy, runs
 * the vid TTL and expiry checks, and loads persisted values keyed by the app id. It then calls
 * `notifyHeadersUpdated` and `refreshDeviceState` and completes `initDeferred`. A session start
 * with retry follows only when initialization succeeded and the app is in the foreground.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.extensions.isAppInForeground
import com.dalvitro.mobile_sdk.local_data.LocalDataKey
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import java.util.concurrent.CancellationException

internal suspend fun SessionManager.startSessionCoroutine(appID: String, policy: HSPolicy) {
    try {
        // Set first, because every `localDataStore` read below is keyed by `sessionState.appId`.
        sessionState.appId = appID
        sessionState.policy = policy.copy()

        ensureVidTtl()
        checkVidExpiry()

        sessionState.vid = localDataStore.getString(LocalDataKey.VID, sessionState.appId)
        sessionState.authToken = localDataStore.getString(LocalDataKey.TOKEN, sessionState.appId)
        // These optional values overwrite state only when a stored value exists; `vid` and
        // `authToken` above are assigned even when null.
        localDataStore.getStringSet(LocalDataKey.COLLECTOR_WEB_ROOT_DOMAINS, sessionState.appId)
            ?.let { sessionState.collectorWebRootDomains = it }
        localDataStore.getString(LocalDataKey.HID, sessionState.appId)?.let {
            sessionState.humanSession = it
        }
        localDataStore.getBoolean(LocalDataKey.HID_PARENT_DOMAIN, sessionState.appId)?.let {
            sessionState.hidParentDomain = it
        }
        localDataStore.getString(LocalDataKey.SERVER_TIME_SYNC, sessionState.appId)?.let {
            sessionState.serverTimeSync = it
        }

        notifyHeadersUpdated()
        refreshDeviceState()

        initDeferred.complete(Unit)
    } catch (e: CancellationException) {
        initDeferred.cancel(e)
        throw e
    } catch (e: Exception) {
        initDeferred.completeExceptionally(e)
        return
    }

    // In the background, the function returns with `initDeferred` already completed but no session
    // started.
    if (!isAppInForeground(context)) {
        return
    }
    startSessionWithRetry()
}
