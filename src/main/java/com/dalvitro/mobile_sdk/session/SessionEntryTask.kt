/*
 * After initialization, swaps the given entry in for each locked item with the same type name and
 * stores the rebuilt LockedItems through setSessionData. Without locked items, nothing happens.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.models.LockedItems
import com.dalvitro.mobile_sdk.models.PrefixedValue

internal class SessionEntryTask(
    private val session: SessionManager,
    private val entry: PrefixedValue,
) {
    suspend fun execute() {
        if (!session.awaitInitialization()) {
            return
        }

        session.sessionState.lockedItems?.let { locked ->
            val snapshot = locked.snapshot()
            val replaced = mutableListOf<PrefixedValue>()
            snapshot.forEach { item ->
                if (item.typeName == entry.typeName) {
                    replaced.add(entry)
                } else {
                    replaced.add(item)
                }
            }
            session.setSessionData(LockedItems(locked.sessionId, locked.label, replaced))
        }
    }
}
