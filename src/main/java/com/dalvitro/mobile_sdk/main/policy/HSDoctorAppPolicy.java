/*
 * Holds the switch that makes start create the DoctorAppController and block until the user ID is
 * saved, plus an optional header key that starts null; copy duplicates both for HSPolicy.copy.
 */
package com.dalvitro.mobile_sdk.main.policy;

/** The doctor app, the integration checker shown over the app while enabled. */
public class HSDoctorAppPolicy {
    private boolean enabled = false;
    private String bypassMonitorHeaderKey = null;

    public boolean getEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getBypassMonitorHeaderKey() { return bypassMonitorHeaderKey; }
    public void setBypassMonitorHeaderKey(String key) { this.bypassMonitorHeaderKey = key; }

    HSDoctorAppPolicy copy() {
        HSDoctorAppPolicy copy = new HSDoctorAppPolicy();
        copy.enabled = enabled;
        copy.bypassMonitorHeaderKey = bypassMonitorHeaderKey;
        return copy;
    }
}
