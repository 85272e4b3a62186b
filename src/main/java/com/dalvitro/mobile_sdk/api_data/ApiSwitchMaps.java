/*
 * Builds int lookup tables that map enum positions to case numbers, starting at 1, for switch
 * statements. Each table is sized to its enum's constant count, so any position that is not
 * written stays 0 and matches no case. Each write sits in its own try block, so a NoSuchFieldError
 * leaves that entry at 0 and lets the rest of the table fill. Only the HttpMethod table is stored
 * in a field.
 */
package com.dalvitro.mobile_sdk.api_data;

import com.dalvitro.mobile_sdk.configurations.HttpMethod;
import com.dalvitro.mobile_sdk.reachability.ReachabilityStatus;
import com.dalvitro.mobile_sdk.reachability.ReachabilityStatusCompanion;

public abstract class ApiSwitchMaps {
    /**
     * Indexed by HttpMethod position; the value is the case number used by switch code.
     */
    public static final int[] $SwitchMap$com$dalvitro$mobile_sdk$configurations$HttpMethod;

    static {
        int[] methodMapping = new int[HttpMethod.values().length];
        try {
            // Position 0 maps to case 1 and position 1 maps to case 2; the catch covers only
            // NoSuchFieldError, not a too-short array.
            methodMapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            HttpMethod method = HttpMethod.GET;
            methodMapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        // Each position i from 0 to 9 gets i + 1, so ApiRequestType needs at least ten constants
        // for these writes to stay in bounds.
        int[] requestTypeMapping = new int[ApiRequestType.values().length];
        try {
            requestTypeMapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ApiRequestType requestType = ApiRequestType.NEW_SESSION;
            requestTypeMapping[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            ApiRequestType requestType = ApiRequestType.NEW_SESSION;
            requestTypeMapping[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            ApiRequestType requestType = ApiRequestType.NEW_SESSION;
            requestTypeMapping[3] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            ApiRequestType requestType = ApiRequestType.NEW_SESSION;
            requestTypeMapping[4] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            ApiRequestType requestType = ApiRequestType.NEW_SESSION;
            requestTypeMapping[5] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            ApiRequestType requestType = ApiRequestType.NEW_SESSION;
            requestTypeMapping[6] = 7;
        } catch (NoSuchFieldError e) {}
        try {
            ApiRequestType requestType = ApiRequestType.NEW_SESSION;
            requestTypeMapping[7] = 8;
        } catch (NoSuchFieldError e) {}
        try {
            ApiRequestType requestType = ApiRequestType.NEW_SESSION;
            requestTypeMapping[8] = 9;
        } catch (NoSuchFieldError e) {}
        try {
            ApiRequestType requestType = ApiRequestType.NEW_SESSION;
            requestTypeMapping[9] = 10;
        } catch (NoSuchFieldError e) {}
        // The field is assigned only after the table is filled, so readers never see a partly
        // built table.
        $SwitchMap$com$dalvitro$mobile_sdk$configurations$HttpMethod = methodMapping;
        // Position 0 maps to 1 and position 1 maps to 2, following the same pattern for
        // ReachabilityStatus.
        int[] reachabilityMapping = new int[ReachabilityStatus.values().length];
        try {
            reachabilityMapping[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ReachabilityStatusCompanion companion = ReachabilityStatus.Companion;
            reachabilityMapping[1] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
