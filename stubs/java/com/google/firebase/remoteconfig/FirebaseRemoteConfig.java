// Stand-in for Firebase Remote Config (not served): there is no Remote Config server, so a fetch brings no new
// values (it completes at once) and activating them changes nothing.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {
  private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

  public static FirebaseRemoteConfig getInstance() { return INSTANCE; }

  /**
   * The interval is ignored; Firebase reuses values fetched within it.
   */
  public Task<Void> fetch(long minimumFetchIntervalInSeconds) { return Tasks.forResult(null); }

  public Task<Boolean> activate() { return Tasks.forResult(false); }
}
