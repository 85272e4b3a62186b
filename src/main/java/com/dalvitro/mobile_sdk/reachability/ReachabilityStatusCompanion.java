package com.dalvitro.mobile_sdk.reachability;

/** The companion of ReachabilityStatus. */
public final class ReachabilityStatusCompanion {
}
