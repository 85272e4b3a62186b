package com.galdalio;

public final class R {
  private R() {}
}
