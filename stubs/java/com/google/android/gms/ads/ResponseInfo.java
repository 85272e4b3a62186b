// Stand-in for Google Mobile Ads (an ad service, not rebuilt): what came with a served ad.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class ResponseInfo {
  private final Bundle responseExtras;

  public ResponseInfo(Bundle responseExtras) {
    this.responseExtras = responseExtras;
  }

  public Bundle getResponseExtras() { return responseExtras; }
}
