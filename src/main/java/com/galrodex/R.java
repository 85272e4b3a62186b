package com.galrodex;

public final class R {
  private R() {}
}
