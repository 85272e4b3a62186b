/*
 * Launches one LogSubmitJob per submitLog call on a scope whose dispatcher runs at most one
 * coroutine at a time.
 */
package com.dalvitro.mobile_sdk.logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal object LogSubmitter {
    var logEndpoint: String? = null
    val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))
    fun submitLog(logs: HashMap<String, String>) {
        scope.launch { LogSubmitJob(logs).run() }
    }
}
