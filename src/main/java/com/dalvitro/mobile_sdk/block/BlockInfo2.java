package com.dalvitro.mobile_sdk.block;

import com.dalvitro.mobile_sdk.main.HSBotDefenderChallengeResult;
import com.dalvitro.mobile_sdk.models.ClientPayload;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CompletableDeferred;

public final class BlockInfo2 {
    public final BlockInfo action;
    public final ClientPayload details;
    public final CopyOnWriteArrayList<Function1<HSBotDefenderChallengeResult, Unit>> listeners;
    public final CopyOnWriteArrayList<CompletableDeferred<Boolean>> observers;
    public final String message;
    public final String title;

    /**
     * title and action must be non-null, while message and details may be null. Each instance gets
     * its own empty listener and observer lists, which tolerate changes during iteration.
     */
    public BlockInfo2(String title, String message, BlockInfo action, ClientPayload clientPayload) {
        title.getClass();
        action.getClass();
        this.title = title;
        this.message = message;
        this.action = action;
        this.details = clientPayload;
        this.listeners = new CopyOnWriteArrayList<>();
        this.observers = new CopyOnWriteArrayList<>();
    }
}
