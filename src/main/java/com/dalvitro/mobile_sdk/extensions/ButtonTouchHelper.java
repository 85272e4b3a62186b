/*
 * Updates a button's text color and background in response to a touch event. On ACTION_DOWN it
 * applies the pressed color and image, and on ACTION_UP or ACTION_CANCEL it applies the release
 * ones. Any other action leaves the button unchanged.
 */
package com.dalvitro.mobile_sdk.extensions;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.dalvitro.mobile_sdk.doctor_app.ui.HSDoctorActivity;

public abstract class ButtonTouchHelper {
    public static void applyTouchFeedback(
            Button button,
            MotionEvent event,
            HSDoctorActivity activity,
            Integer releaseColor,
            Integer pressColor,
            Bitmap img_release,
            Bitmap img_press
    ) {
        int i ;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                i = pressColor != null ? pressColor : 0;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                i = releaseColor != null ? releaseColor : 0;
                // Copying the release image into img_press lets the one background step below
                // serve both the press and the release case.
                img_press = img_release;
                break;

            default:
                i = 0;
                img_press = null;
                break;
        }
        // A color of 0 means nothing to apply, so a null color argument keeps the current text
        // color; a non-zero value is resolved as a color resource id.
        if (i != 0) {
            button.setTextColor(ContextCompat.getColor(activity, i));
        }
        if (img_press != null) {
            button.setBackground(new BitmapDrawable(activity.getResources(), img_press));
        }
    }
}
