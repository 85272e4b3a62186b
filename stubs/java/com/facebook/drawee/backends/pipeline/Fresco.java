// Stand-in for Fresco (its Maven POMs name their AAR dependencies as jars, so Maven cannot put it on the class
// path as published): the entry point that React Native's host initialises once, holding the image pipeline.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;
import com.facebook.imagepipeline.core.ImagePipeline;

public class Fresco {
  private static ImagePipeline imagePipeline;

  public static synchronized void initialize(Context context) {
    // The context is ignored here, while Fresco builds its image pipeline from it.
    if (imagePipeline == null) imagePipeline = new ImagePipeline();
  }

  public static synchronized boolean hasBeenInitialized() { return imagePipeline != null; }

  public static synchronized ImagePipeline getImagePipeline() {
    if (imagePipeline == null) throw new NullPointerException("Fresco was not initialized");
    return imagePipeline;
  }
}
