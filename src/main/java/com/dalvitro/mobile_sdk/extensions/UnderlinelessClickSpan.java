/*
 * A clickable text span that runs the given action on click and draws like a link, but without the
 * underline.
 */
package com.dalvitro.mobile_sdk.extensions;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class UnderlinelessClickSpan extends ClickableSpan {
    public static final int DEFAULT_VALUE = 0;
    public final Function0<Unit> action;

    public UnderlinelessClickSpan(Function0<Unit> action) {
        super();
        this.action = action;
    }

    @Override
    public final void onClick(View widget) {
        action.invoke();
    }

    @Override
    public final void updateDrawState(TextPaint paint) {
        // The parent call sets the link color and the underline, so the underline has to be turned
        // off after it.
        super.updateDrawState(paint);
        paint.setUnderlineText(false);
    }
}
