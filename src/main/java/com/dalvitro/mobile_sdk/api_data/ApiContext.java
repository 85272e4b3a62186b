/*
 * Carries the device identifier, detection result, configuration record and HTTP status code that
 * go with an API call. Only the device identifier must be present; the other three values may be
 * null.
 */
package com.dalvitro.mobile_sdk.api_data;

import com.dalvitro.mobile_sdk.detections.DetectionResult;
import com.dalvitro.mobile_sdk.detections.device.DeviceIdentifier;
import com.dalvitro.mobile_sdk.models.ConfigRecord;

import java.util.Objects;

public final class ApiContext {
    public final DetectionResult detection;
    public final ConfigRecord model;
    public final Integer statusCode;
    public final DeviceIdentifier device;

    public ApiContext(DeviceIdentifier deviceIdentifier, DetectionResult detectionResult, ConfigRecord configRecord, Integer statusCode) {
        // Fails with NullPointerException before any field is set, so every instance has a
        // non-null device.
        Objects.requireNonNull(deviceIdentifier);
        this.device = deviceIdentifier;
        this.detection = detectionResult;
        this.model = configRecord;
        this.statusCode = statusCode;
    }
}
