/*
 * Keeps one process-wide error state behind a lock, and notifies on the main thread each time the
 * state is replaced.
 */
package com.dalvitro.mobile_sdk.api_data;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SdkStateManager {
    /**
     * Starts as UNKNOWN and is written only while stateLock is held.
     */
    public static ApiError state;
    public static final ReentrantLock stateLock;

    static {
        stateLock = new ReentrantLock();
        state = ApiError.UNKNOWN;
    }

    public static final void onStateChanged() {
    }

    /**
     * For example, with PINNING_ERROR current, CONNECTION_ERROR is ignored but another error
     * replaces it; UNKNOWN as input never changes the state.
     */
    public static void setState(ApiError apiError) {
        stateLock.lock();
        ApiError currentState = state;
        Objects.requireNonNull(currentState);
        // A pinning error is not replaced by a connection error or a Ktor conflict
        if (apiError != ApiError.UNKNOWN && (currentState != ApiError.PINNING_ERROR || (apiError != ApiError.CONNECTION_ERROR && apiError != ApiError.KTOR_CONFLICT))) {
            state = apiError;
            // Posted after every accepted change, even when the new value equals the old one.
            new Handler(Looper.getMainLooper()).post(SdkStateManager::onStateChanged);
        }
        stateLock.unlock();
    }
}
