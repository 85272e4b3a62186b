/*
 * Bundles the storage method, a sharing flag and four sub-policies, each created with defaults so
 * none starts null. Only the storage method and the flag have setters; sub-policies are changed in
 * place through their getters. SdkController.start validates and reads this object, then stores a
 * copy() in every session so each session's policy is separate.
 */
package com.dalvitro.mobile_sdk.main.policy;

/**
 * The configuration the SDK starts with. Java-bean style, so Kotlin reads and writes its values as
 * properties and Java through the getters and setters.
 */
public class HSPolicy {
    /**
     * Mapped to a StorageType in start, but storage is initialised only on the first start in a
     * process, so a later change has no effect there.
     */
    private HSStorageMethod storageMethod = HSStorageMethod.SHARED_PREFERENCES;
    private boolean allowSharingPolicyWithHuman = true;
    private HSHybridAppPolicy hybridAppPolicy = new HSHybridAppPolicy();
    private HSAutomaticInterceptorPolicy automaticInterceptorPolicy = new HSAutomaticInterceptorPolicy();
    private HSDetectionPolicy detectionPolicy = new HSDetectionPolicy();
    private HSDoctorAppPolicy doctorAppPolicy = new HSDoctorAppPolicy();

    public HSStorageMethod getStorageMethod() { return storageMethod; }
    public void setStorageMethod(HSStorageMethod storageMethod) { this.storageMethod = storageMethod; }
    public boolean getAllowSharingPolicyWithHuman() { return allowSharingPolicyWithHuman; }
    public void setAllowSharingPolicyWithHuman(boolean allow) { this.allowSharingPolicyWithHuman = allow; }
    public HSHybridAppPolicy getHybridAppPolicy() { return hybridAppPolicy; }
    public HSAutomaticInterceptorPolicy getAutomaticInterceptorPolicy() { return automaticInterceptorPolicy; }
    public HSDetectionPolicy getDetectionPolicy() { return detectionPolicy; }
    public HSDoctorAppPolicy getDoctorAppPolicy() { return doctorAppPolicy; }

    /** A deep copy, so later changes to this policy do not reach a started session. */
    public HSPolicy copy() {
        HSPolicy copy = new HSPolicy();
        copy.storageMethod = storageMethod;
        copy.allowSharingPolicyWithHuman = allowSharingPolicyWithHuman;
        copy.hybridAppPolicy = hybridAppPolicy.copy();
        copy.automaticInterceptorPolicy = automaticInterceptorPolicy.copy();
        copy.detectionPolicy = detectionPolicy.copy();
        copy.doctorAppPolicy = doctorAppPolicy.copy();
        return copy;
    }
}
