/*
 * Bridges OkHttp's asynchronous callback into a suspended coroutine. A network failure resumes the
 * continuation with that failure. A response resumes it with an HSHTTPResponse holding the status
 * code and body bytes. Nothing is resumed once the continuation is no longer active.
 */
package com.dalvitro.mobile_sdk.api_data.transport;

import java.io.IOException;
import java.util.Objects;

import kotlin.ResultKt;
import kotlin.io.CloseableKt;

import kotlinx.coroutines.CancellableContinuationImpl;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ContinuationCallback implements Callback {
    public final CancellableContinuationImpl continuation;

    public ContinuationCallback(CancellableContinuationImpl continuation) {
        this.continuation = continuation;
    }

    @Override // okhttp3.Callback
    public void onFailure(Call call, IOException exception) {
        Objects.requireNonNull(call);
        Objects.requireNonNull(exception);
        // Skips resuming when the coroutine was already cancelled or completed, and ignores any
        // exception thrown while resuming.
        if (this.continuation.isActive()) {
            try {
                this.continuation.resumeWith(ResultKt.createFailure(exception));
            } catch (Exception ignored) {
            }
        }
    }

    @Override // okhttp3.Callback
    public void onResponse(Call call, Response response) {
        Objects.requireNonNull(call);
        Objects.requireNonNull(response);
        // No one will read this response, so it is closed at once to release its connection.
        if (!this.continuation.isActive()) {
            response.close();
            return;
        }
        try {
            try {
                // Every status code, including error codes, counts as a successful result; only
                // read errors turn into failures.
                int code = response.code();
                ResponseBody body = response.body();
                byte[] bytes;
                // A missing body yields an empty array, so HSHTTPResponse always gets non-null
                // bytes. The whole body is read into memory here.
                if (body == null || (bytes = body.bytes()) == null) {
                    bytes = new byte[0];
                }
                HSHTTPResponse httpResponse = new HSHTTPResponse(code, bytes);
                this.continuation.resumeWith(httpResponse);
            } catch (Throwable th) {
                // Close the response before passing the failure on
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            // On success the response is closed only after the continuation has been resumed.
            CloseableKt.closeFinally(response, null);
        } catch (Exception e) {
            if (this.continuation.isActive()) {
                this.continuation.resumeWith(ResultKt.createFailure(e));
            }
        }
    }
}
