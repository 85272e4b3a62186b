package com.dalvitro.mobile_sdk.detections.device.touch_interception

internal class InitTouchKeysCoroutine(private val keys: ArrayList<String>) {

    /**
     * The consumer only records touches for keys present in touchesByKey; a key that is already
     * tracked keeps its list.
     */
    suspend operator fun invoke() {
        keys.forEach {
            TouchInterceptor.state.let { state ->
                if (!state.touchesByKey.keys.contains(it)) {
                    // only add keys that are not tracked yet, keeping existing lists
                    state.touchesByKey[it] = ArrayList()
                }
            }
        }
    }
}
