package com.torlelor.comscore;

public final class R {
  private R() {}
}
