/*
 * Abstract React Native module exposed as StreamSense. Its constants come from the subclass
 * through getTypedExportedConstants, and its one method, notify, passes on a playback event.
 * getConstants is final, so subclasses cannot bypass the check it runs in debug and internal
 * builds. That check requires the exported key set to match exactly the twelve declared event
 * names.
 */
package com.torlelor.comscore;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

abstract public class NativeStreamSenseSpec extends ReactContextBaseJavaModule implements com.facebook.react.turbomodule.core.interfaces.TurboModule {
  public static final String NAME = "StreamSense";

  public NativeStreamSenseSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public @Nonnull String getName() {
    return NAME;
  }

  @Override
  public final @Nullable Map<String, Object> getConstants() {
    Map<String, Object> constants = getTypedExportedConstants();
    // Other builds skip the check and return whatever the subclass supplied.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      // Check the exported constants against the declared ones in debug builds.
      Set<String> obligatoryFlowConstants = new HashSet<>(Arrays.asList("AD_END","AD_PAUSE","AD_PLAY","BUFFER_START","BUFFER_STOP","END","NEW_PLAYBACK_SESSION","PAUSE","PLAY","RESUME","SEEK_START","SET_POSITION"));
      Set<String> optionalFlowConstants = new HashSet<>();
      // Keys left after removing every declared name are extras; for example, exporting "STOP"
      // fails here.
      Set<String> undeclaredConstants = new HashSet<>(constants.keySet());
      undeclaredConstants.removeAll(obligatoryFlowConstants);
      undeclaredConstants.removeAll(optionalFlowConstants);
      if (!undeclaredConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", undeclaredConstants));
      }
      // The set now holds the declared names the subclass did not export; leaving out "SEEK_START"
      // fails here. Extra keys are reported before missing ones.
      obligatoryFlowConstants.removeAll(constants.keySet());
      if (!obligatoryFlowConstants.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", obligatoryFlowConstants));
      }
    }

    return constants;
  }
  /**
   * In debug and internal builds a null result fails at constants.keySet().
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  @ReactMethod
  public abstract void notify(String eventGroup, double eventCode, ReadableMap playbackData);
}
