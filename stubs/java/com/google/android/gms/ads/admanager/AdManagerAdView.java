// Stand-in for Google Mobile Ads (an ad service, not rebuilt). There is no ad server: a load
// answers from the request it is given, on the main looper. The served ad has the first size set
// on the view (so a 1x1 size serves the 1x1 no-ad placeholder); a request whose custom targeting
// holds the key "nofill" gets ERROR_CODE_NO_FILL. Each served ad has a fresh creative id and a line
// item id that follows from the ad unit. The impression, and its paid event (value unknown, no
// auction), are recorded the first time the loaded ad is laid out on a window with a size; a click
// opens no landing page, so the ad closes again on the next turn of the main looper.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import java.util.concurrent.atomic.AtomicLong;

public class AdManagerAdView extends ViewGroup {
  private static final AtomicLong creatives = new AtomicLong(138_000_000_000L);

  private final Handler main = new Handler(Looper.getMainLooper());
  private AdSize[] adSizes = new AdSize[0];
  private String adUnitId;
  private AdListener adListener;
  private AppEventListener appEventListener;
  private OnPaidEventListener onPaidEventListener;
  private ResponseInfo responseInfo;
  private boolean loaded;
  private boolean impressionRecorded;
  private boolean destroyed;

  public AdManagerAdView(Context context) {
    super(context);
  }

  /**
   * This stub keeps an empty list, so the error comes only at loadAd; Google Mobile Ads throws
   * IllegalArgumentException here at once.
   */
  public void setAdSizes(AdSize... sizes) {
    adSizes = sizes.clone();
    requestLayout();
  }

  public AdSize getAdSize() { return adSizes.length == 0 ? null : adSizes[0]; }

  /**
   * This stub lets the ID be replaced at any time, whereas Google Mobile Ads throws
   * IllegalStateException when a view's ad unit ID is set a second time.
   */
  public void setAdUnitId(String id) { adUnitId = id; }

  public String getAdUnitId() { return adUnitId; }

  public void setAdListener(AdListener listener) { adListener = listener; }

  public AdListener getAdListener() { return adListener; }

  public void setAppEventListener(AppEventListener listener) { appEventListener = listener; }

  public AppEventListener getAppEventListener() { return appEventListener; }

  public void setOnPaidEventListener(OnPaidEventListener listener) { onPaidEventListener = listener; }

  public ResponseInfo getResponseInfo() { return responseInfo; }

  public void loadAd(AdManagerAdRequest request) {
    if (adSizes.length == 0 || adUnitId == null) {
      throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
    }
    loaded = false;
    impressionRecorded = false;
    main.post(() -> {
      if (destroyed) return;
      AdListener listener = adListener;
      if (request.getCustomTargeting().containsKey("nofill")) {
        responseInfo = null;
        if (listener != null) listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill."));
        return;
      }
      Bundle extras = new Bundle();
      extras.putString("creative_id", Long.toString(creatives.incrementAndGet()));
      extras.putString("line_item_id", Long.toString(adUnitId.hashCode() & 0xffffffffL));
      responseInfo = new ResponseInfo(extras);
      loaded = true;
      if (listener != null) listener.onAdLoaded();
      requestLayout();
    });
  }

  /**
   * This stub does nothing here, whereas in Google Mobile Ads it pauses the ad's extra processing,
   * such as refresh.
   */
  public void pause() {}

  public void resume() {}

  public void destroy() {
    destroyed = true;
    loaded = false;
  }

  @Override
  public boolean performClick() {
    super.performClick();
    if (!loaded || adListener == null) return false;
    adListener.onAdClicked();
    adListener.onAdOpened();
    main.post(() -> {
      if (adListener != null) adListener.onAdClosed();
    });
    return true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    AdSize size = getAdSize();
    int width = size == null ? 0 : Math.max(0, size.getWidthInPixels(getContext()));
    int height = size == null ? 0 : Math.max(0, size.getHeightInPixels(getContext()));
    setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (!loaded || impressionRecorded || !isAttachedToWindow() || right <= left || bottom <= top) return;
    impressionRecorded = true;
    main.post(() -> {
      if (destroyed) return;
      if (adListener != null) adListener.onAdImpression();
      if (onPaidEventListener != null) onPaidEventListener.onPaidEvent(new AdValue(0, "USD", 0));
    });
  }
}
