/*
 * State that shows a new ExitFragment, requires no events, and gives EXIT_STATE as its enter
 * action.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.ExitFragment;

import java.util.ArrayList;

public final class ExitState implements AppState {
    @Override
    public Fragment getFragment() {
        return new ExitFragment();
    }

    @Override
    public ArrayList getRequiredEvents() {
        return new ArrayList();
    }

    @Override
    public LifecycleEvent getEnterAction() {
        return LifecycleEvent.EXIT_STATE;
    }

    /**
     * Returns null, so this state gives no exit action.
     */
    @Override
    public LifecycleEvent getExitAction() {
        return null;
    }
}
