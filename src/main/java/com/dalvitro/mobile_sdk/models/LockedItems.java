package com.dalvitro.mobile_sdk.models;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * List guarded by a lock; snapshot() returns a copy taken under the lock.
 */
public final class LockedItems {
    public final String key;
    public final String label;
    public final ReentrantLock lock;
    public final ArrayList<String> items;

    public LockedItems(String key, String label, ArrayList<String> initial) {
        super();
        this.key = key;
        this.label = label;
        lock = new ReentrantLock();
        // The copy keeps later changes to the caller's list out of items; a null initial throws.
        items = new ArrayList<>(initial);
    }

    public final ArrayList<String> snapshot() {
        ReentrantLock l = lock;
        // The lock is taken before try, so unlock runs only once it is held.
        l.lock();
        try {
            return new ArrayList<>(items);
        } finally {
            l.unlock();
        }
    }
}
