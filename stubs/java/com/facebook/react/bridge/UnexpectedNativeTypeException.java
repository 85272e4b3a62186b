// Stand-in for React Native's bridge: thrown when a value is read as the wrong type.
package com.facebook.react.bridge;

public class UnexpectedNativeTypeException extends ClassCastException {
  public UnexpectedNativeTypeException(String msg) { super(msg); }
}
