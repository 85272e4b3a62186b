/*
 * Builds a lookup table from HSAutomaticInterceptorType ordinals to switch case numbers 1 through
 * 4.
 */
package com.dalvitro.mobile_sdk.business_logic;

import com.dalvitro.mobile_sdk.main.policy.HSAutomaticInterceptorType;

public abstract class InterceptorSwitchMap {
    public static final int[] $SwitchMap$com$dalvitro$mobile_sdk$main$policy$HSAutomaticInterceptorType;

    static {
        // Sized to the constant count, so any constant not listed below keeps 0 and matches no
        // case.
        int[] mapping = new int[HSAutomaticInterceptorType.values().length];
        try {
            // A NoSuchFieldError, raised when this constant no longer exists, leaves its entry at
            // 0 without stopping the rest.
            mapping[HSAutomaticInterceptorType.INTERCEPT_WITH_DELAYED_RESPONSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[HSAutomaticInterceptorType.INTERCEPT_AND_RETRY_REQUEST.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[HSAutomaticInterceptorType.INTERCEPT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            mapping[HSAutomaticInterceptorType.NONE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        // The field is assigned only after all four entries are written.
        $SwitchMap$com$dalvitro$mobile_sdk$main$policy$HSAutomaticInterceptorType = mapping;
    }
}
