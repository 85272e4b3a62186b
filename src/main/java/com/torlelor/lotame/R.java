package com.torlelor.lotame;

public final class R {
  private R() {}
}
