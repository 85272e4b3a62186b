/*
 * Holds a session id, a label and its own copy of the initial PrefixedValue list, together with
 * the lock that snapshot uses.
 */
package com.dalvitro.mobile_sdk.models;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * List guarded by a lock; snapshot() returns a copy taken under the lock.
 */
public final class LockedItems {
    public final String sessionId;
    public final String label;
    public final ReentrantLock lock;
    public final ArrayList<PrefixedValue> items;

    public LockedItems(String sessionId, String label, List<PrefixedValue> initial) {
        super();
        this.sessionId = sessionId;
        this.label = label;
        lock = new ReentrantLock();
        // Copying means later changes to the caller's list do not reach items.
        items = new ArrayList<>(initial);
    }

    public final ArrayList<PrefixedValue> snapshot() {
        // Making the copy under the lock keeps it from interleaving with other code that changes
        // items while holding the same lock.
        lock.lock();
        try {
            return new ArrayList<>(items);
        } finally {
            lock.unlock();
        }
    }
}
