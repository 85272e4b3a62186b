// Stand-in for Google Mobile Ads (an ad service, not rebuilt): initialisation completes on the main
// looper, and the request configuration is kept for the process.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {
  private static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

  private MobileAds() {}

  public static void initialize(Context context, OnInitializationCompleteListener listener) {
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listener != null) listener.onInitializationComplete(new InitializationStatus());
    });
  }

  public static void setRequestConfiguration(RequestConfiguration configuration) {
    requestConfiguration = configuration;
  }

  public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }
}
