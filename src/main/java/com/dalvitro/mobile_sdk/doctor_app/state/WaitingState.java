/*
 * State that shows a new WaitingFragment, requires no events, and has null enter and exit actions.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.WaitingFragment;

import java.util.ArrayList;

public final class WaitingState implements AppState {
    @Override
    public Fragment getFragment() {
        return new WaitingFragment();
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
     * A new empty list is returned on each call.
     */
    @Override
    public ArrayList getRequiredEvents() {
        return new ArrayList();
    }

}
