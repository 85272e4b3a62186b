/*
 * Sends every touch on a view to a GestureDetector whose SwipeGestureListener calls onSwipeUp when
 * it sees an upward fling. A subclass supplies only that callback.
 */
package com.dalvitro.mobile_sdk.extensions;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dalvitro.mobile_sdk.doctor_app.ui.HSDoctorActivity;

public abstract class GestureTouchListener implements View.OnTouchListener {

    public final GestureDetector gestureDetector;

    public GestureTouchListener(HSDoctorActivity activity) {
        gestureDetector = new GestureDetector(activity, new SwipeGestureListener(this));
    }

    public abstract void onSwipeUp();

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The detector's result tells the view whether the touch was consumed.
        return gestureDetector.onTouchEvent(event);
    }

}
