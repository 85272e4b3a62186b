/*
 * Runs an optional callback and then the activity's pendingAction the first time the animation
 * reports its end. The BooleanRef records that this has happened, so listeners given the same ref
 * fire only once between them.
 */
package com.dalvitro.mobile_sdk.doctor_app.ui

import android.animation.Animator
import kotlin.jvm.internal.Ref

class AnimationEndListener(
    private val flag: Ref.BooleanRef,
    private val callback: (() -> Unit)?
) : Animator.AnimatorListener
{
    // Android 8 and later report the end here only.
    override fun onAnimationEnd(
        animation: Animator,
        isReverse: Boolean
    ) = onAnimationEnd(animation)
    override fun onAnimationStart(
        animation: Animator
    ) { }
    override fun onAnimationEnd(
        animation: Animator
    )
    {
        // The shared flag makes the end callbacks run only once.
        if (flag.element)
            return

        flag.element = true

        callback?.let { it() }
        // pendingAction is read when the animation ends, not when the listener is built, and it is
        // cleared afterwards so no other listener runs it again.
        HSDoctorActivity.pendingAction?.let { it() }

        HSDoctorActivity.pendingAction = null
    }
    override fun onAnimationStart(
        animation: Animator,
        isReverse: Boolean
    ) { }
    override fun onAnimationCancel(
        animation: Animator
    ) { }
    override fun onAnimationRepeat(
        animation: Animator
    ) { }
}
