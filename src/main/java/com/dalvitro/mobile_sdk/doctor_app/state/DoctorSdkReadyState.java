/*
 * State that shows a new DoctorSdkReadyFragment, requires the SDK_READY event, and gives
 * SHOW_OR_HIDE_DOCTOR as both its enter and exit action.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.DoctorSdkReadyFragment;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class DoctorSdkReadyState implements AppState {
    @Override
    public Fragment getFragment() {
        return new DoctorSdkReadyFragment();
    }

    /**
     * Builds a new one-element list on each call, so changing it does not affect later calls.
     */
    @Override
    public ArrayList getRequiredEvents() {
        return CollectionsKt.arrayListOf(StateEvent.SDK_READY);
    }

    @Override
    public LifecycleEvent getEnterAction() {
        return LifecycleEvent.SHOW_OR_HIDE_DOCTOR;
    }

    @Override
    public LifecycleEvent getExitAction() {
        return LifecycleEvent.SHOW_OR_HIDE_DOCTOR;
    }
}
