package com.dalvitro.mobile_sdk.detections.app

/** The host app's package data. */
class AppInfo(
    val version: String,
    val identifier: String,
    val build: String,
    val buildCode: Long,
    val binaryHash: String,
    val sdkVersion: String,
)
