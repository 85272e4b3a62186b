/*
 * Behaves the same as PassiveState: a new DoctorCheckCompletedFragment, no required events, and
 * null enter and exit actions.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.DoctorCheckCompletedFragment;

import java.util.ArrayList;

public final class PlaceholderState implements AppState {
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
     * A new empty list is built on every call.
     */
    @Override
    public ArrayList getRequiredEvents() {
        return new ArrayList();
    }

}
