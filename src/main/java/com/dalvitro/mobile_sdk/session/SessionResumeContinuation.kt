@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalvitro.mobile_sdk.session

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Holds the state of a suspended `ensureVidTtl` call on a [SessionManager] and resumes it.
 */
internal class SessionResumeContinuation(
    val `$this`: SessionManager,
    completion: ContinuationImpl
) : ContinuationImpl(completion) {

    var `L$0`: Any? = null

    var result: Any? = null

    var label: Int = 0

    /**
     * Keeps the delivered result and re-enters ensureVidTtl with this same object.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit marks the call as a resumption while keeping the lower bits as the
        // resume point.
        label = label or Int.MIN_VALUE
        return `$this`.ensureVidTtl(this)
    }
}
