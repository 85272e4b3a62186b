// Stand-in for the Iterable SDK (not served): the app only hands it the application context, which it keeps.
package com.iterable.iterableapi;

import android.content.Context;

public class IterableApi {
  private static Context context;

  public static void setContext(Context context) {
    IterableApi.context = context.getApplicationContext();
  }
}
