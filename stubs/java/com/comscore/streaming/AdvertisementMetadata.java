// Stand-in for comScore's AdvertisementMetadata: the labels of the ad being played.
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class AdvertisementMetadata {
  final Map<String, Object> values;

  private AdvertisementMetadata(Map<String, Object> values) { this.values = values; }

  public static class Builder {
    private final Map<String, Object> values = new HashMap<>();

    private Builder put(String key, Object value) {
      values.put(key, value);
      return this;
    }

    public Builder mediaType(int type) { return put("mediaType", type); }
    public Builder uniqueId(String id) { return put("uniqueId", id); }
    public Builder length(long length) { return put("length", length); }
    public Builder classifyAsAudioStream(boolean audio) { return put("classifyAsAudioStream", audio); }
    public Builder customLabels(Map<String, String> labels) { return put("customLabels", new HashMap<>(labels)); }
    public AdvertisementMetadata build() { return new AdvertisementMetadata(new HashMap<>(values)); }
  }
}
