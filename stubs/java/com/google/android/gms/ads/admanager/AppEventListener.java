// Stand-in for Google Mobile Ads (an ad service, not rebuilt): app events sent by a creative.
package com.google.android.gms.ads.admanager;

public interface AppEventListener {
  void onAppEvent(String name, String info);
}
