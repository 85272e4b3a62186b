/*
 * Cancels an OkHttp call when it is invoked as a Kotlin function, ignoring whatever cause it is
 * given.
 */
package com.dalvitro.mobile_sdk.api_data.transport;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;

public final class CallCancellationHandler implements Function1 {
    public final Call call;

    public CallCancellationHandler(Call call) {
        this.call = call;
    }

    @Override
    public final Object invoke(Object cause) {
        // Has no effect on a call that has already finished.
        this.call.cancel();
        return Unit.INSTANCE;
    }
}
