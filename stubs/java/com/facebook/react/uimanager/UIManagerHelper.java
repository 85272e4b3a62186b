// Stand-in for React Native's UIManagerHelper: surface ids and the event dispatcher of views. Events reach the JS
// side the way RCTEventEmitter sends them.
package com.facebook.react.uimanager;

import android.content.Context;
import android.view.View;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import javax.annotation.Nullable;

public class UIManagerHelper {
  public static int getSurfaceId(View view) {
    Context context = view.getContext();
    return context instanceof ThemedReactContext ? ((ThemedReactContext) context).getSurfaceId() : -1;
  }

  public static @Nullable EventDispatcher getEventDispatcherForReactTag(ReactContext context, int reactTag) {
    if (!context.hasActiveReactInstance()) return null;
    RCTEventEmitter emitter = context.getJSModule(RCTEventEmitter.class);
    // Each event reaches JS at once and is never coalesced, whereas React Native batches and
    // merges events.
    return event -> emitter.receiveEvent(event.getViewTag(), event.getEventName(), event.getEventData());
  }
}
