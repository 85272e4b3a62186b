/*
 * Holds device and identifier data and serializes it as a Base64 string of a compact JSON object.
 * The constructor stores the caller's values and adds the SDK version and the fixed platform
 * "android". toJson writes short keys. It adds the visitor block only when all three visitor
 * values are non-null, and the hardware block only when both hardware values are. Any failure
 * while building or encoding yields an empty string.
 */
package com.dalvitro.mobile_sdk.models;

import com.dalvitro.mobile_sdk.DalviTro;
import com.dalvitro.mobile_sdk.extensions.EncodingUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class ClientPayload {
    public final String osVersion;
    public final String deviceFingerprint;
    public final boolean dataAllowed;

    public final String visitorId;
    public final Long visitorTimestamp;
    public final Boolean visitorFlag;

    public final String hardwareId;
    public final Boolean hardwareFlag;

    public final String sdkVersion;
    public final String platform;

    public ClientPayload(String osVersion, String deviceFingerprint, boolean dataAllowed,
                  String visitorId, Long visitorTimestamp, Boolean visitorFlag,
                  String hardwareId, Boolean hardwareFlag) {
        this.osVersion = osVersion;
        this.deviceFingerprint = deviceFingerprint;
        this.dataAllowed = dataAllowed;
        this.visitorId = visitorId;
        this.visitorTimestamp = visitorTimestamp;
        this.visitorFlag = visitorFlag;
        this.hardwareId = hardwareId;
        this.hardwareFlag = hardwareFlag;
        this.sdkVersion = DalviTro.INSTANCE.sdkVersion();
        this.platform = "android";
    }

    public final String toJson() {
        try {
            JSONObject jsonObj = new JSONObject();
            // putOpt skips null values, so a null osVersion or fingerprint leaves its key out
            // rather than writing null.
            jsonObj.putOpt("sv", "2");
            jsonObj.putOpt("sdkv", sdkVersion);
            jsonObj.putOpt("p", platform);
            jsonObj.putOpt("osv", osVersion);
            jsonObj.putOpt("dfp", deviceFingerprint);
            // Comparing against false gives 1 for true and 0 for false, so flags are sent as
            // numbers.
            jsonObj.putOpt("da", Boolean.compare(dataAllowed, false));

            if (visitorId != null && visitorTimestamp != null && visitorFlag != null) {
                JSONObject visitorIdJSON = new JSONObject();
                visitorIdJSON.putOpt("v", visitorId);
                visitorIdJSON.putOpt("d", Boolean.compare(visitorFlag, false));

                Date date = new Date(visitorTimestamp);
                // The H pattern is not zero-padded, so nine o'clock prints as "9:05:00". Locale.US
                // keeps the day and month names in English whatever the device locale.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy H:mm:ss 'UTC'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                String formattedDate = sdf.format(date);
                visitorIdJSON.putOpt("e", formattedDate);
                jsonObj.putOpt("vid", visitorIdJSON);
            }

            if (hardwareId != null && hardwareFlag != null) {
                JSONObject hardwareIdJSON = new JSONObject();
                hardwareIdJSON.putOpt("v", hardwareId);
                hardwareIdJSON.putOpt("d", Boolean.compare(hardwareFlag, false));
                jsonObj.putOpt("hid", hardwareIdJSON);
            }

            return EncodingUtils.encodeBase64(jsonObj.toString());
        } catch (Exception e) {
            // Callers get an empty string rather than an exception when serialization fails.
            return "";
        }
    }
}
