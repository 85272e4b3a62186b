// Stand-in for Google Mobile Ads' advertising id (an ad service, not rebuilt): the device's id is
// made once and kept in the app's private preferences; "limit ad tracking" is the device setting
// Settings.Secure "limit_ad_tracking".
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {
  private AdvertisingIdClient() {}

  public static Info getAdvertisingIdInfo(Context context)
      throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
    // Unlike Google Play services, which returns the device-wide id and throws on the main thread,
    // this makes a per-app random id on any thread.
    SharedPreferences prefs = context.getSharedPreferences("gms_ads_identifier", Context.MODE_PRIVATE);
    String id;
    synchronized (AdvertisingIdClient.class) {
      id = prefs.getString("id", null);
      if (id == null) {
        id = UUID.randomUUID().toString();
        prefs.edit().putString("id", id).commit();
      }
    }
    boolean limited = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) == 1;
    return new Info(id, limited);
  }

  public static final class Info {
    private final String id;
    private final boolean limitAdTrackingEnabled;

    public Info(String id, boolean limitAdTrackingEnabled) {
      this.id = id;
      this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() { return id; }

    public boolean isLimitAdTrackingEnabled() { return limitAdTrackingEnabled; }
  }
}
