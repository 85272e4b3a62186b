// Stand-in for comScore's StreamingAnalytics: keeps the metadata of the content or ad being played.
package com.comscore.streaming;

public class StreamingAnalytics {
  private Object metadata;

  public void setMetadata(ContentMetadata metadata) { this.metadata = metadata; }

  public void setMetadata(AdvertisementMetadata metadata) { this.metadata = metadata; }
}
