// Stand-in for comScore's PublisherConfiguration: the publisher id that data is sent under.
package com.comscore;

public class PublisherConfiguration {
  private final String publisherId;

  private PublisherConfiguration(String publisherId) { this.publisherId = publisherId; }

  public static class Builder {
    private String publisherId;

    public Builder publisherId(String publisherId) {
      this.publisherId = publisherId;
      return this;
    }

    public PublisherConfiguration build() { return new PublisherConfiguration(publisherId); }
  }
}
