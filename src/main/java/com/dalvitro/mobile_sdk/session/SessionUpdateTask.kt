package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.models.LockedItems
import com.dalvitro.mobile_sdk.models.PrefixedValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Swaps a prefixed entry into the session's locked items, or waits for the session to initialize
 * when there is nothing to swap yet.
 */
internal class SessionUpdateTask(
    private val session: SessionManager,
    private val entry: PrefixedValue?,
) {
    suspend fun execute(): Boolean {
        val locked = session.sessionState.lockedItems
        if (locked != null && entry != null) {
            // Swap in the new entry for the one with the same type name.
            val snapshot = locked.snapshot()
            val replaced = mutableListOf<PrefixedValue>()
            // Order and size are kept; if no type name matches, entry is never added.
            snapshot.forEach { item ->
                if (item.typeName == entry.typeName) {
                    replaced.add(entry)
                } else {
                    replaced.add(item)
                }
            }
            session.setSessionData(LockedItems(locked.sessionId, locked.label, replaced))
            return true
        }

        // Nothing to update yet: wait up to five seconds for the session.
        return try {
            // A timeout yields null, so == true turns both a timeout and a false result into
            // false.
            withTimeoutOrNull(5_000) {
                session.awaitInitialization()
            } == true
        } catch (error: CancellationException) {
            // Rethrown so cancelling the calling coroutine still propagates instead of being
            // swallowed below.
            throw error
        } catch (_: Exception) {
            false
        }
    }
}
