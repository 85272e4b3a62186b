/*
 * Makes the first occurrence of linkText in a TextView's current text clickable with an
 * UnderlinelessClickSpan, and switches the view to LinkMovementMethod so taps reach the span.
 */
package com.dalvitro.mobile_sdk.extensions

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.widget.TextView

internal fun TextView.setClickableText(
    linkText: String,
    onClick: () -> Unit
) {
    val clickableText = text
    val textString = text.toString()
    val span = UnderlinelessClickSpan(onClick)
    val startIndexOfLink = textString.indexOf(linkText)
    val endIndexOfLink = startIndexOfLink + linkText.length
    // If the link text is absent, the end index computed above is never used and the view is left
    // unchanged.
    if (startIndexOfLink == -1) return
    if (clickableText is Spannable) {
        clickableText.setSpan(
            span, startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    } else {
        // Plain text cannot hold spans, so it is copied into a SpannableString that replaces the
        // view's text.
        val spannable = SpannableString.valueOf(clickableText)
        spannable.setSpan(
            span, startIndexOfLink, endIndexOfLink, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        text = spannable
    }

    // Without a LinkMovementMethod, clicks on the span are not dispatched.
    if (movementMethod !is LinkMovementMethod) {
        movementMethod = LinkMovementMethod.getInstance()
    }
}
