// Stand-in for React Native's bridge: the callback through which a TurboModule emits its events to JS.
package com.facebook.react.bridge;

import java.util.function.Consumer;

public final class CxxCallbackImpl {
  private final Consumer<Object[]> target;

  public CxxCallbackImpl(Consumer<Object[]> target) { this.target = target; }

  public void invoke(Object... args) { target.accept(args); }
}
