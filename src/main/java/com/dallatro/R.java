package com.dallatro;

public final class R {
  private R() {}

  public static final class id {
    public static int sparkle_banner_state = 0x7f0a028e;
    private id() {}
  }
}
