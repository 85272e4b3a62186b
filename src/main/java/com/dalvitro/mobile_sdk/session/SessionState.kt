/*
 * Holds the state of one session as plain properties with no logic of its own. The two lists are
 * created once per instance and changed in place, while every other field is replaced by
 * assignment. The class never takes its own lock, so callers decide which reads and writes are
 * grouped under it.
 */
package com.dalvitro.mobile_sdk.session

import com.dalvitro.mobile_sdk.api_data.ApiRequestType
import com.dalvitro.mobile_sdk.main.policy.HSPolicy
import com.dalvitro.mobile_sdk.models.ClientPayload
import com.dalvitro.mobile_sdk.models.LabeledItems
import com.dalvitro.mobile_sdk.models.LockedItems
import java.util.concurrent.locks.ReentrantLock

/**
 * The data of one session (one app id). Fields that change after start are read and written under
 * [lock] where the callers need them together.
 */
class SessionState {
    var appId: String = ""
    var policy: HSPolicy = HSPolicy()
    var vid: String? = null
    var humanSession: String? = null
    var hidParentDomain: Boolean? = null
    /** Root domains sent by the collector, beside the policy's. */
    var collectorWebRootDomains: Set<String> = emptySet()
    var serverTimeSync: String? = null
    /** The authorization value, "priority:token". */
    var authToken: String? = null
    var clientPayload: ClientPayload? = null
    var headers: HashMap<String, String>? = null
    var lockedItems: LockedItems? = null
    var newSessionAttempts: Int = 0
    var lastEventTime: Long = 0
    var initialized: Boolean = false
    /**
     * A ReentrantLock, so a thread that already holds it can lock it again without blocking
     * itself.
     */
    val lock = ReentrantLock()
    /** Request types waiting to be sent by processTouchEvents. */
    val touchQueue: MutableList<ApiRequestType> = ArrayList()
    /**
     * The reference is fixed, but the ArrayList inside is mutable and unsynchronized.
     */
    val pendingEventsList: MutableList<LabeledItems> = ArrayList()
    /** Set by setAdditionalData. */
    var additionalData: HashMap<String, String>? = null
    /** Set by setCustomParameters; only custom_param1..10. */
    var customParameters: HashMap<String, String> = HashMap()
}
