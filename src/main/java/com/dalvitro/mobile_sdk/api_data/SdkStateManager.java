package com.dalvitro.mobile_sdk.api_data;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the last reported ApiError, guarded by stateLock. It starts as UNKNOWN.
 */
public abstract class SdkStateManager {
    public static ApiError state;
    public static final ReentrantLock stateLock;

    static {
        ReentrantLock reentrantLock = new ReentrantLock();
        stateLock = reentrantLock;
        state = ApiError.UNKNOWN;
    }

    public static final void onStateChanged() {
    }

    /**
     * UNKNOWN is never stored, so it cannot clear an earlier state. Each accepted change posts
     * onStateChanged to the main thread rather than running it on the caller's thread.
     */
    public static void setState(ApiError apiError) {
        ReentrantLock lock = stateLock;
        lock.lock();
        ApiError currentState = state;
        currentState.getClass();
        // A pinning error is not replaced by a connection error or a Ktor conflict
        if (apiError != ApiError.UNKNOWN && (currentState != ApiError.PINNING_ERROR || (apiError != ApiError.CONNECTION_ERROR && apiError != ApiError.KTOR_CONFLICT))) {
            state = apiError;
            new Handler(Looper.getMainLooper()).post(SdkStateManager::onStateChanged);
        }
        lock.unlock();
    }
}
