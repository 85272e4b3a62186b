package com.dallatro

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdSize

internal class SparkleAdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var requestOptions: String? = null
    var isTablet: Boolean = false
    var adSizesRaw: String? = null // Raw string passed from JS
    var adSizes: List<AdSize> = emptyList() // Parsed sizes
    var adType: SparkleAdType = SparkleAdType.NONE
    // Last size emitted
    var lastEmittedSize: AdSize? = null
    // Tracks whether the ad is currently visible
    var adVisible = true
    // Tracks whether an ad request has been made for this view
    var hasRequestedAd = false
    // Tracks whether any prop that affects ad content has changed
    var propsChanged = false
    // Tracks whether layout dimensions changed
    var layoutChanged = false
    // Tracks whether a request already waits for the first sized layout
    var awaitingLayout = false
    var containerWidth: Double = 0.0
    var containerHeight: Double = 0.0

    // Force a measure and layout pass with the current bounds
    private val measureAndLayout = Runnable {
        // EXACTLY specs with the current width and height lay out the children without changing
        // the view's bounds.
        measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
    }

    override fun requestLayout() {
        super.requestLayout()
        // Removing the earlier post first keeps at most one pending pass, however many requests
        // arrive before it runs.
        removeCallbacks(measureAndLayout)
        post(measureAndLayout)
    }

    /**
     * Clears the ad type and the last emitted size.
     */
    fun resetAdState() {
        adType = SparkleAdType.NONE
        lastEmittedSize = null
    }
}
