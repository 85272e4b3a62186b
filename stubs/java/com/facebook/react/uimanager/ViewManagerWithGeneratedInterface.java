// Stand-in for React Native: marks a view manager that implements a codegen'd interface.
package com.facebook.react.uimanager;

public interface ViewManagerWithGeneratedInterface {}
