/*
 * State that shows a new KillAppFragment, requires no events, and gives KILL_APP as its enter
 * action.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import com.dalvitro.mobile_sdk.doctor_app.ui.KillAppFragment;

import java.util.ArrayList;

public final class KillAppState implements AppState {
    /**
     * Null, so no exit action is given; the final modifier adds nothing in a class that is already
     * final.
     */
    @Override
    public final LifecycleEvent getExitAction() {
        return null;
    }

    @Override
    public Fragment getFragment() {
        return new KillAppFragment();
    }

    @Override
    public ArrayList getRequiredEvents() {
        return new ArrayList();
    }

    @Override
    public LifecycleEvent getEnterAction() {
        return LifecycleEvent.KILL_APP;
    }
}
