/*
 * Holds one block that is waiting to be handled, with the app id, vid and payload it came with,
 * and the callbacks to run once it resolves. Listeners take a challenge result, and observers are
 * deferred booleans to complete. Copy-on-write lists let callbacks be added from other threads
 * while a list is being walked.
 */
package com.dalvitro.mobile_sdk.block;

import com.dalvitro.mobile_sdk.main.HSBotDefenderChallengeResult;
import com.dalvitro.mobile_sdk.models.ClientPayload;

import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.CompletableDeferred;

public final class QueuedBlock {
    public final BlockInfo block;
    public final ClientPayload clientPayload;
    public final CopyOnWriteArrayList<Function1<HSBotDefenderChallengeResult, Unit>> listeners;
    public final CopyOnWriteArrayList<CompletableDeferred<Boolean>> observers;
    public final String vid;
    public final String appId;

    /**
     * appId and block must be non-null, while vid and clientPayload may be null. Each instance gets
     * its own empty listener and observer lists, which tolerate changes during iteration.
     */
    public QueuedBlock(String appId, String vid, BlockInfo block, ClientPayload clientPayload) {
        // A null here fails at once with a NullPointerException, not later at first use.
        Objects.requireNonNull(appId);
        Objects.requireNonNull(block);
        this.appId = appId;
        this.vid = vid;
        this.block = block;
        this.clientPayload = clientPayload;
        this.listeners = new CopyOnWriteArrayList<>();
        this.observers = new CopyOnWriteArrayList<>();
    }
}
