/*
 * Two transports Reachability reports; Companion is a ReachabilityStatusCompanion instance with no
 * members.
 */
package com.dalvitro.mobile_sdk.reachability;

/** The network the device reaches the internet through; no network is null, not a constant. */
public enum ReachabilityStatus {
    WIFI,
    CELLULAR;

    public static final ReachabilityStatusCompanion Companion = new ReachabilityStatusCompanion();
}
