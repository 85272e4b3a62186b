/*
 * Public entry points that check an appId, look up its session through SdkController and launch
 * the matching task on that session's scope. Each call returns before its task runs. A missing
 * session throws with the start-was-not-called message.
 */
package com.dalvitro.mobile_sdk.main

import com.dalvitro.mobile_sdk.DalviTroErrorType
import com.dalvitro.mobile_sdk.doctor_app.DoctorAppController
import com.dalvitro.mobile_sdk.doctor_app.model.DoctorSession
import com.dalvitro.mobile_sdk.session.CustomParamsTask
import com.dalvitro.mobile_sdk.session.SdkController
import com.dalvitro.mobile_sdk.session.syncUserId
import com.dalvitro.mobile_sdk.session.UserIdTask
import kotlinx.coroutines.launch

object HSAccountDefender {

    fun registerOutgoingUrlRequest(url: String, appId: String?) {
        SdkController.checkAppId(appId)
        val session = SdkController.findSession(appId) ?: throw Exception(DalviTroErrorType.START_WAS_NOT_CALLED.message())
        session.scope.launch { UserIdTask(session, url).execute() }
    }

    fun setAdditionalData(parameters: HashMap<String, String>, appId: String?) {
        SdkController.checkAppId(appId)
        // These flags are set before the session lookup, so they stay set even when the lookup
        // then throws.
        DoctorSession.isRunning = true
        DoctorAppController.instance?.model?.nativeModel?.additionalDataValid = true
        val session = SdkController.findSession(appId) ?: throw Exception(DalviTroErrorType.START_WAS_NOT_CALLED.message())
        // Copied so that later changes to the caller's map do not reach the launched task.
        val params = HashMap(parameters)
        session.scope.launch { CustomParamsTask(session, params).execute() }
    }

    fun setUserId(userId: String?, appId: String?) {
        SdkController.checkAppId(appId)
        val session = SdkController.findSession(appId) ?: throw Exception(DalviTroErrorType.START_WAS_NOT_CALLED.message())
        session.scope.launch { session.syncUserId(userId) }
    }
}
