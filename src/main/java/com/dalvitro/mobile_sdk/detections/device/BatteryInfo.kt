package com.dalvitro.mobile_sdk.detections.device

/** The sticky battery broadcast's values: health, plugged and status codes, °C/10 and mV. */
class BatteryInfo(
    val health: Int,
    val level: Int,
    val plugged: Int,
    val status: Int,
    val technology: String?,
    val temperature: Int,
    val voltage: Int,
)
