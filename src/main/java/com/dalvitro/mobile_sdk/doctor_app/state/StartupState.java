/*
 * State that shows a new StartupFragment, requires no events, and returns null for both its enter
 * and exit actions.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.StartupFragment;

import java.util.ArrayList;

public final class StartupState implements AppState {
    @Override
    public Fragment getFragment() {
        return new StartupFragment();
    }

    /**
     * Empty, and built fresh on each call.
     */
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
