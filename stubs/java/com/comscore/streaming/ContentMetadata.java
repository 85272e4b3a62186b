// Stand-in for comScore's ContentMetadata: the labels of the content being played.
package com.comscore.streaming;

import java.util.HashMap;
import java.util.Map;

public class ContentMetadata {
  final Map<String, Object> values;

  private ContentMetadata(Map<String, Object> values) { this.values = values; }

  public static class Builder {
    private final Map<String, Object> values = new HashMap<>();

    private Builder put(String key, Object value) {
      values.put(key, value);
      return this;
    }

    public Builder mediaType(int type) { return put("mediaType", type); }
    public Builder uniqueId(String id) { return put("uniqueId", id); }
    public Builder length(long length) { return put("length", length); }
    public Builder publisherName(String name) { return put("publisherName", name); }
    public Builder programTitle(String title) { return put("programTitle", title); }
    public Builder classifyAsAudioStream(boolean audio) { return put("classifyAsAudioStream", audio); }
    public Builder clipUrl(String url) { return put("clipUrl", url); }
    public Builder dictionaryClassificationC3(String value) { return put("c3", value); }
    public Builder dictionaryClassificationC4(String value) { return put("c4", value); }
    public Builder dictionaryClassificationC6(String value) { return put("c6", value); }
    public Builder customLabels(Map<String, String> labels) { return put("customLabels", new HashMap<>(labels)); }
    public ContentMetadata build() { return new ContentMetadata(new HashMap<>(values)); }
  }
}
