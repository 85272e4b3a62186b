// Stand-in for the comScore analytics SDK (its served package is native code that does not load on this JVM):
// keeps the publisher configurations it is given and whether it was started.
package com.comscore;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public class Analytics {
  private static final Configuration configuration = new Configuration();
  private static Context startedWith;

  public static Configuration getConfiguration() { return configuration; }

  public static void start(Context context) { startedWith = context.getApplicationContext(); }

  public static class Configuration {
    private final List<PublisherConfiguration> clients = new ArrayList<>();

    public void addClient(PublisherConfiguration client) { clients.add(client); }
  }
}
