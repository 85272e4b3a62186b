/*
 * When the timer fires, switches the interceptor to the idle-without-touch phase by launching onto
 * its scope.
 */
package com.dalvitro.mobile_sdk.detections.device.touch_interception

import java.util.TimerTask

import kotlinx.coroutines.launch

internal class IdleTimerTask: TimerTask() {

    override fun run() {
        TouchInterceptor.scope.launch {
            TouchInterceptor.setPhase(InterceptorPhase.IDLE_WITHOUT_TOUCH)
        }
    }
}
