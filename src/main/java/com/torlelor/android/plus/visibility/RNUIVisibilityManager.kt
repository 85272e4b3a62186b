/*
 * Holds one conversion helper: 10 dp at density 2.75 gives 27.5, which roundToInt rounds to 28.
 */
package com.torlelor.android.plus.visibility

import android.content.Context
import kotlin.math.roundToInt

object RNUIVisibilityManager {
  /** Converts density-independent pixels to pixels of the context's display. */
  @JvmStatic
  fun dpToPx(context: Context, dp: Int): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
