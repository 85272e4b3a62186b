// Stand-in for React Native: an event of one view, sent to JS through an EventDispatcher.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;
import javax.annotation.Nullable;

public abstract class Event<T extends Event> {
  private final int surfaceId;
  private final int viewTag;

  protected Event(int surfaceId, int viewTag) {
    this.surfaceId = surfaceId;
    this.viewTag = viewTag;
  }

  public final int getSurfaceId() { return surfaceId; }

  public final int getViewTag() { return viewTag; }

  public abstract String getEventName();

  public @Nullable WritableMap getEventData() { return null; }

  public boolean canCoalesce() { return true; }
}
