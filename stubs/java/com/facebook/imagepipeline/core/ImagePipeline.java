// Stand-in for Fresco's ImagePipeline: only its in-memory bitmap cache (nothing is fetched or decoded here).
package com.facebook.imagepipeline.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImagePipeline {
  private final Map<Object, Object> bitmapMemoryCache = new ConcurrentHashMap<>();

  /**
   * A plain Map here, where Fresco returns a MemoryCache.
   */
  public Map<Object, Object> getBitmapMemoryCache() { return bitmapMemoryCache; }

  public void clearMemoryCaches() { bitmapMemoryCache.clear(); }
}
