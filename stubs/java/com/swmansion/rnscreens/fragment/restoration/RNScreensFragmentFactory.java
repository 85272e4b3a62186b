// Stand-in for react-native-screens' RNScreensFragmentFactory: restores fragments as usual (the app links no
// screen fragments of its own to replace).
package com.swmansion.rnscreens.fragment.restoration;

import androidx.fragment.app.FragmentFactory;

public class RNScreensFragmentFactory extends FragmentFactory {}
