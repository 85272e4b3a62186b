/*
 * State that shows a new SdkReadyFragment and requires the SDK_READY event, but, unlike the two
 * doctor SDK-ready states, gives no enter or exit action.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.SdkReadyFragment;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class SdkReadyState implements AppState {
    @Override
    public Fragment getFragment() {
        return new SdkReadyFragment();
    }

    /**
     * A new single-element list is built on every call.
     */
    @Override
    public ArrayList getRequiredEvents() {
        return CollectionsKt.arrayListOf(StateEvent.SDK_READY);
    }

    @Override
    public LifecycleEvent getEnterAction() {
        return null;
    }

    @Override
    public LifecycleEvent getExitAction() {
        return null;
    }
}
