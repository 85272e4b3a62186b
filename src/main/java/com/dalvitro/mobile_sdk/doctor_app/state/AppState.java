/*
 * One screen state: its fragment, required events, and the lifecycle events tied to entering and
 * leaving.
 */
package com.dalvitro.mobile_sdk.doctor_app.state;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public interface AppState {

    Fragment getFragment();

    ArrayList getRequiredEvents();

    LifecycleEvent getEnterAction();

    LifecycleEvent getExitAction();
}
