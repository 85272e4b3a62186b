/*
 * Holds the interceptor mode and a map from app id to its domain set. Every set is copied on the
 * way in and on the way out, and copy() copies each set again, so no caller shares a set with the
 * policy.
 */
package com.dalvitro.mobile_sdk.main.policy;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The OkHttp interceptor: how it handles blocks, and the domains it intercepts for each app id. */
public class HSAutomaticInterceptorPolicy {
    private HSAutomaticInterceptorType interceptorType = HSAutomaticInterceptorType.INTERCEPT;
    private final HashMap<String, Set<String>> interceptedDomains = new HashMap<>();

    public HSAutomaticInterceptorType getInterceptorType() { return interceptorType; }
    public void setInterceptorType(HSAutomaticInterceptorType type) { this.interceptorType = type; }

    /** The intercepted domains of [appId]; an empty set when none are set. */
    public Set<String> interceptedDomains(String appId) {
        Set<String> domains = interceptedDomains.get(appId);
        // A fresh set is returned on each call, so changing it leaves the map alone. An app id set
        // to an empty set gives the same result as one never set.
        return domains == null ? new LinkedHashSet<>() : new LinkedHashSet<>(domains);
    }

    public void setInterceptedDomains(Set<String> domains, String appId) {
        // LinkedHashSet keeps the caller's iteration order; a later call for the same app id
        // replaces the set.
        interceptedDomains.put(appId, new LinkedHashSet<>(domains));
    }

    HSAutomaticInterceptorPolicy copy() {
        HSAutomaticInterceptorPolicy copy = new HSAutomaticInterceptorPolicy();
        copy.interceptorType = interceptorType;
        for (Map.Entry<String, Set<String>> entry : interceptedDomains.entrySet()) {
            copy.interceptedDomains.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }
        return copy;
    }
}
