/*
 * State that shows a new DoctorFragment, requires no events, and uses SHOW_OR_HIDE_DOCTOR on both
 * entry and exit.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.DoctorFragment;

import java.util.ArrayList;

public final class DoctorVisibilityState implements AppState {
    @Override
    public Fragment getFragment() {
        return new DoctorFragment();
    }

    /**
     * An empty list means no event is required; a new list is built on each call.
     */
    @Override
    public ArrayList getRequiredEvents() {
        return new ArrayList();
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
