/*
 * Keeps a set of web root domains per app ID, plus two switches that SdkController.start turns
 * into its web view mode. External web view support picks cookies; otherwise JavaScript evaluation
 * picks session storage. Domain sets are copied into LinkedHashSets on every read and write, so
 * insertion order is kept and callers get their own sets.
 */
package com.dalvitro.mobile_sdk.main.policy;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Web views: the root domains of each app id, and how the SDK reaches the web pages. */
public class HSHybridAppPolicy {
    private final HashMap<String, Set<String>> webRootDomains = new HashMap<>();
    private boolean supportExternalWebViews = false;
    private boolean allowJavaScriptEvaluation = true;

    public Map<String, Collection<String>> getWebRootDomains() { return new HashMap<>(webRootDomains); }

    /** The root domains of [appId]; an empty set when none are set. */
    public Set<String> webRootDomains(String appId) {
        Set<String> domains = webRootDomains.get(appId);
        return domains == null ? new LinkedHashSet<>() : new LinkedHashSet<>(domains);
    }

    public void setWebRootDomains(Set<String> domains, String appId) {
        // Replaces any earlier set for appId rather than merging; a null domains set throws
        // NullPointerException from the LinkedHashSet constructor.
        webRootDomains.put(appId, new LinkedHashSet<>(domains));
    }

    public boolean getSupportExternalWebViews() { return supportExternalWebViews; }
    public void setSupportExternalWebViews(boolean support) { this.supportExternalWebViews = support; }
    public boolean getAllowJavaScriptEvaluation() { return allowJavaScriptEvaluation; }
    public void setAllowJavaScriptEvaluation(boolean allow) { this.allowJavaScriptEvaluation = allow; }

    HSHybridAppPolicy copy() {
        HSHybridAppPolicy copy = new HSHybridAppPolicy();
        // Each set is copied, so the copy and this policy never share a domain set.
        for (Map.Entry<String, Set<String>> entry : webRootDomains.entrySet()) {
            copy.webRootDomains.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }
        copy.supportExternalWebViews = supportExternalWebViews;
        copy.allowJavaScriptEvaluation = allowJavaScriptEvaluation;
        return copy;
    }
}
