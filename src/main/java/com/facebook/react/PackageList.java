/*
 * Builds the linked React packages on each call as six fresh instances in a fixed order. The list
 * it returns belongs to the caller, and the constructor only stores the host it is given.
 */
package com.facebook.react;

import com.dallatro.SparklePackage;
import com.galdalio.GaldaLioPackage;
import com.galrodex.GalroDexPackage;
import com.torlelor.comscore.ComscorePackage;
import com.torlelor.lotame.LotamePackage;
import com.weldefen.WeldeFenPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The library packages that the app links, in the order React Native's autolinking would list them. Each library
 * folder with native modules adds its package here.
 */
public class PackageList {
  private final ReactNativeHost reactNativeHost;

  public PackageList(ReactNativeHost reactNativeHost) {
    this.reactNativeHost = reactNativeHost;
  }

  public ArrayList<ReactPackage> getPackages() {
    // Copied into an ArrayList because Arrays.asList has a fixed size, so the copy accepts further
    // packages appended after these.
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new GalroDexPackage(),
      new ComscorePackage(),
      new LotamePackage(),
      new GaldaLioPackage(),
      new SparklePackage(),
      new WeldeFenPackage()
    ));
  }
}
