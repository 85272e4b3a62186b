/*
 * State that shows a new IdleFragment, requires no events, and returns null for both its enter and
 * exit actions.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.IdleFragment;

import java.util.ArrayList;

public final class IdleState implements AppState {
    @Override
    public Fragment getFragment() {
        // A new fragment is created on every call.
        return new IdleFragment();
    }

    @Override
    public ArrayList getRequiredEvents() {
        return new ArrayList();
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
