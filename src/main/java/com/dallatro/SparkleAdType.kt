package com.dallatro

// Ad types that drive the layout of an ad view
internal enum class SparkleAdType {
  /**
   * Default type; resetAdState returns to it and resolveSize gives null for it.
   */
  NONE,
  REGULAR,
  ADAPT,
  CORETOUT,
  SPLASH,
    /** `9:16` marker size, or an ad unit ending in `/verticalvideo`. */
  VERTICAL_VIDEO
}
