/*
 * Holds one static last-event time shared across the process, with no synchronization.
 */
package com.dalvitro.mobile_sdk.extensions;

public abstract class TimeState {
    public static long lastEventTime;
}
