// Stand-in for Google Mobile Ads (an ad service, not rebuilt): an ad size in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
  public static final AdSize BANNER = new AdSize(320, 50);
  public static final AdSize FLUID = new AdSize(-3, -4);

  private final int width;
  private final int height;

  public AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() { return width; }

  public int getHeight() { return height; }

  public int getWidthInPixels(Context context) { return toPixels(context, width); }

  public int getHeightInPixels(Context context) { return toPixels(context, height); }

  private static int toPixels(Context context, int dp) {
    return dp < 0 ? -1 : Math.round(dp * context.getResources().getDisplayMetrics().density);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof AdSize && ((AdSize) other).width == width && ((AdSize) other).height == height;
  }

  @Override
  public int hashCode() { return 31 * width + height; }

  @Override
  public String toString() { return width + "x" + height; }
}
