// Stand-in for React Native's bridge: thrown when a map has no such key.
package com.facebook.react.bridge;

/**
 * Extends RuntimeException directly, while React Native's extends
 * JSApplicationCausedNativeException.
 */
public class NoSuchKeyException extends RuntimeException {
  public NoSuchKeyException(String name) { super(name); }
}
