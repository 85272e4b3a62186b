package com.dalvitro.mobile_sdk.detections

import com.dalvitro.mobile_sdk.detections.app.AppInfo
import com.dalvitro.mobile_sdk.detections.device.DeviceInfo
import com.dalvitro.mobile_sdk.detections.usage.UsageData
import java.util.Date

/** One snapshot of the detections, sent with each collector request. */
class DetectionResult(
    val device: DeviceInfo,
    val appInfo: AppInfo,
    val usage: UsageData,
    val timestamp: Date,
)
