@file:JvmName("SparkleAdTypeKt")

package com.dallatro

import com.google.android.gms.ads.AdSize
import kotlin.math.round

/** Side of the tablet ADAPT square and height of the tablet CORETOUT. */
private const val COMPASS_TABLET_HEIGHT = 300

private val NO_AD_HEIGHT = 1
private val NO_AD_WIDTH = 1

/** Splash height as a multiple of the container width. */
private const val SPLASH_HEIGHT_RATIO = 1.5

/**
 * Checked only when the size is no marker size, so a 3x3 size stays ADAPT whatever the ad unit.
 */
private const val VERTICAL_VIDEO_AD_UNIT_SUFFIX = "/verticalvideo"

/** Vertical-video height as a multiple of the container width. */
private const val VERTICAL_VIDEO_HEIGHT_RATIO = 16.0 / 9.0

/**
 * A `1x1` [AdSize] marks a slot that shows no ad.
 */
internal fun isNoAdSize(size: AdSize): Boolean = size.width == NO_AD_WIDTH && size.height == NO_AD_HEIGHT

/**
 * Maps an ad size and ad unit to the [SparkleAdType] driving layout.
 *
 * The marker sizes `3x3`, `5x24`, `3x4` and `9x16` select [SparkleAdType.ADAPT],
 * [SparkleAdType.CORETOUT], [SparkleAdType.SPLASH] and [SparkleAdType.VERTICAL_VIDEO].
 * Any other size with an [adUnitId] ending in `/verticalvideo` is
 * [SparkleAdType.VERTICAL_VIDEO]; everything else is [SparkleAdType.REGULAR].
 */
internal fun adTypeFor(size: AdSize, adUnitId: String?): SparkleAdType = when (size.width to size.height) {
  3 to 3 -> SparkleAdType.ADAPT
  5 to 24 -> SparkleAdType.CORETOUT
  3 to 4 -> SparkleAdType.SPLASH
  9 to 16 -> SparkleAdType.VERTICAL_VIDEO
  else -> if (adUnitId?.endsWith(VERTICAL_VIDEO_AD_UNIT_SUFFIX) == true) {
    SparkleAdType.VERTICAL_VIDEO
  } else {
    SparkleAdType.REGULAR
  }
}

/**
 * The size for an ad view whose type needs code-determined layout, or null for types
 * that size themselves.
 *
 * On tablets ADAPT and CORETOUT get a fixed size that ignores the container; other
 * types are sized as on phones. On phones the container width leads: ADAPT and CORETOUT
 * get a square no larger than the container, SPLASH and VERTICAL_VIDEO derive the height
 * from the width by their ratio. Dimensions are rounded to the nearest integer and the
 * height is capped by the container when it is known.
 */
internal fun resolveSize(
  type: SparkleAdType,
  containerWidth: Double,
  containerHeight: Double,
  isTablet: Boolean,
): AdSize? = when {
  // Checked before the container, so tablet ADAPT and CORETOUT get a size even when the container
  // is zero or unknown.
  isTablet -> when (type) {
    SparkleAdType.ADAPT -> AdSize(COMPASS_TABLET_HEIGHT, COMPASS_TABLET_HEIGHT)
    // Twice as wide as tall, so 600x300.
    SparkleAdType.CORETOUT -> AdSize(2 * COMPASS_TABLET_HEIGHT, COMPASS_TABLET_HEIGHT)
    else -> resolveSize(type, containerWidth, containerHeight, isTablet = false)
  }
  // A width of zero or less counts as unknown and gives no size.
  containerWidth <= 0 -> null
  else -> when (type) {
    SparkleAdType.ADAPT, SparkleAdType.CORETOUT ->
      if (containerHeight <= 0) {
        null
      } else {
        // Only the width is rounded and toInt truncates: width 320.6 and height 250.9 give
        // min(321, 250.9), so 250x250.
        val side = minOf(round(containerWidth), containerHeight).toInt()
        AdSize(side, side)
      }
    SparkleAdType.SPLASH -> widthLed(containerWidth, containerHeight, SPLASH_HEIGHT_RATIO)
    SparkleAdType.VERTICAL_VIDEO -> widthLed(containerWidth, containerHeight, VERTICAL_VIDEO_HEIGHT_RATIO)
    // These types size themselves.
    SparkleAdType.REGULAR, SparkleAdType.NONE -> null
  }
}

private fun widthLed(containerWidth: Double, containerHeight: Double, heightRatio: Double): AdSize {
  // Width 360 at 16/9 gives 640, capped to 500 by a 500 container; SPLASH at 1.5 gives 540.
  val height = round(heightRatio * containerWidth)
    .let { if (containerHeight > 0) minOf(it, containerHeight) else it }
  return AdSize(round(containerWidth).toInt(), height.toInt())
}
