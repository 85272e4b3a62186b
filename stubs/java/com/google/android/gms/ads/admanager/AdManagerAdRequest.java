// Stand-in for Google Mobile Ads (an ad service, not rebuilt): what a banner asks for.
package com.google.android.gms.ads.admanager;

import android.os.Bundle;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdManagerAdRequest {
  private final Bundle customTargeting;
  private final Set<String> keywords;
  private final String contentUrl;
  private final String publisherProvidedId;
  private final Map<Class<?>, Bundle> networkExtras;

  private AdManagerAdRequest(Builder builder) {
    customTargeting = new Bundle(builder.customTargeting);
    keywords = new LinkedHashSet<>(builder.keywords);
    contentUrl = builder.contentUrl;
    publisherProvidedId = builder.publisherProvidedId;
    networkExtras = new HashMap<>(builder.networkExtras);
  }

  public Bundle getCustomTargeting() { return customTargeting; }

  public static final class Builder {
    private final Bundle customTargeting = new Bundle();
    private final Set<String> keywords = new LinkedHashSet<>();
    private String contentUrl;
    private String publisherProvidedId;
    private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

    public Builder addCustomTargeting(String key, String value) {
      customTargeting.putString(key, value);
      return this;
    }

    public Builder addCustomTargeting(String key, List<String> values) {
      customTargeting.putString(key, TextUtils.join(",", values));
      return this;
    }

    public Builder addKeyword(String keyword) {
      keywords.add(keyword);
      return this;
    }

    public Builder setContentUrl(String url) {
      // This stub takes any value unchecked, whereas Google Mobile Ads rejects a content URL that
      // is null, empty or longer than 512 characters.
      contentUrl = url;
      return this;
    }

    public Builder setPublisherProvidedId(String id) {
      publisherProvidedId = id;
      return this;
    }

    public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
      networkExtras.put(adapter, extras);
      return this;
    }

    public AdManagerAdRequest build() { return new AdManagerAdRequest(this); }
  }
}
