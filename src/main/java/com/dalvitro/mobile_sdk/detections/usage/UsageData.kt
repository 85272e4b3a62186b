package com.dalvitro.mobile_sdk.detections.usage

/** How often the app resumed, and for how long the SDK has been loaded (ms). */
class UsageData(val resumeCounter: Int, val durationMillis: Int)
