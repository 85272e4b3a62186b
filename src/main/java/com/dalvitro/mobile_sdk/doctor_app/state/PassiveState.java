/*
 * State that shows a new DoctorCheckCompletedFragment, requires no events, and has null enter and
 * exit actions.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.DoctorCheckCompletedFragment;

import java.util.ArrayList;

public final class PassiveState implements AppState {
    @Override
    public Fragment getFragment() {
        return new DoctorCheckCompletedFragment();
    }

    @Override
    public LifecycleEvent getEnterAction() {
        return null;
    }

    @Override
    public LifecycleEvent getExitAction() {
        return null;
    }

    /**
     * Returns a fresh empty list on each call.
     */
    @Override
    public ArrayList getRequiredEvents() {
        return new ArrayList();
    }

}
