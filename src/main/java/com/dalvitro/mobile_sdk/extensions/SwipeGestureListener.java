/*
 * Classifies flings for a GestureTouchListener. A fling counts as a swipe when its larger
 * displacement and the matching velocity both exceed 100. Only an upward vertical swipe calls
 * onSwipeUp.
 */
package com.dalvitro.mobile_sdk.extensions;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final GestureTouchListener listener;

    public SwipeGestureListener(GestureTouchListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Returning true from onDown is needed for GestureDetector to keep tracking the gesture
        // and later report onFling.
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        if (e1 == null) {
            // Without the starting event no displacement can be measured, so no swipe is reported.
            return false;
        }
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            // Example: diffX 150 and diffY 40 is horizontal; it returns true when velocityX
            // exceeds 100 but calls nothing.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100.0F && Math.abs(velocityX) > 100.0f)
                    result = true;
            } else if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 100.0f) {

                // Screen y grows downward, so a positive diffY is a downward swipe, which is
                // consumed without a callback.
                if (diffY > 0.0F) {
                   return true;
                } else {
                    listener.onSwipeUp();
                }
              result = true;
            }
        } catch (Exception e) {
            return false;
        }
        return result;
    }
}
