package com.teldalio;

public final class R {
  private R() {}
}
