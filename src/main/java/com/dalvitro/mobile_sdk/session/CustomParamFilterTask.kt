/*
 * Waits for session initialization and then replaces the session's custom parameters with only the
 * allowed keys from the given map. If initialization reports failure, it returns without changing
 * anything.
 */
package com.dalvitro.mobile_sdk.session

internal class CustomParamFilterTask(
    private val session: SessionManager,
    private val params: HashMap<String, String>,
) {
    suspend fun execute() {
        if (!session.awaitInitialization()) {
            return
        }

        // Only custom_param1 through custom_param10 are kept.
        val filtered = HashMap<String, String>()
        params.entries.forEach { (key, value) ->
            if ("^custom_param([1-9]|10)$".toRegex().matches(key)) {
                filtered[key] = value
            }
        }
        // A fresh map is assigned, so any earlier keys that fail the filter are cleared as well.
        session.sessionState.customParameters = filtered
    }
}
