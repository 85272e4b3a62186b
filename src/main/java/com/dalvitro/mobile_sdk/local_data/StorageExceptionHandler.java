/*
 * Logs uncaught coroutine failures as a map with a fixed user-info tag and the exception's
 * message. A placeholder stands in when the message is null.
 */
package com.dalvitro.mobile_sdk.local_data;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import com.dalvitro.mobile_sdk.logger.LogField;
import com.dalvitro.mobile_sdk.logger.LogSubmitter;

/**
 * Coroutine exception handler that reports uncaught storage scope failures
 * through LogSubmitter.
 */
public final class StorageExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    /**
     * The context looks up the exception handler by the CoroutineExceptionHandler key, so that key
     * should be passed here.
     */
    public StorageExceptionHandler(CoroutineExceptionHandler.Key key) {
        super(key);
    }

    @Override
    public final void handleException(CoroutineContext context, Throwable exception) {
        // Nothing is rethrown, so the failure ends here once it is logged.
        LogSubmitter.INSTANCE.submitLog(MapsKt.hashMapOf(
                TuplesKt.to(LogField.USER_INFO.getValue(), "storage_scope_uncaught"),
                TuplesKt.to(LogField.ERROR.getValue(), exception.getMessage() != null ? exception.getMessage() : "<unknown>")
        ));
    }
}
