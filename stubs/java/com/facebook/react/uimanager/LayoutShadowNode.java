// Stand-in for React Native: the layout node type of a view manager (no layout engine here).
package com.facebook.react.uimanager;

public class LayoutShadowNode {}
