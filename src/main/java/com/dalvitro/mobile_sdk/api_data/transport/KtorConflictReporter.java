/*
 * Logs the Ktor version conflict warning at most once per process, using a volatile flag checked
 * before and after taking the instance lock.
 */
package com.dalvitro.mobile_sdk.api_data.transport;

import android.util.Log;

public final class KtorConflictReporter {
    public static final KtorConflictReporter INSTANCE = new KtorConflictReporter();
    public static volatile boolean conflictReported;

    public final void reportConflict(Throwable error) {
        // Fast path that avoids taking the lock once the warning has been logged.
        if (conflictReported) {
            return;
        }
        synchronized (this) {
            // Checked again under the lock so two racing threads cannot both log.
            if (conflictReported) {
                return;
            }
            conflictReported = true;
            Log.w("AcmeShieldSDK", "[INTEGRATION ISSUE] A Ktor library version conflict was detected. The Acme Shield SDK could not use its Ktor HTTP client and switched to a fallback transport. Collector communication continues, but you should resolve the dependency conflict before release. Fix: align Ktor with the SDK using Gradle dependency resolution (constraints, a BOM, or your version catalog) in build.gradle or build.gradle.kts.", error);
        }
    }
}
