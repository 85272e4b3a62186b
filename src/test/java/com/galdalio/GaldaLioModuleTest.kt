/*
 * Replays three RNGaldaLio calls through JsSide. The two commands must return undefined and the
 * connection check must resolve false.
 */
package com.galdalio

import com.facebook.react.JsSide
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GaldaLioModuleTest {
  @Test
  fun commandsDoNothingAndTheConnectionStateIsFalse() {
    assertEquals(
      listOf(
        "RNGaldaLio.startPlayback => undefined",
        "RNGaldaLio.pushListView => undefined",
        "RNGaldaLio.checkConnectionState resolved false",
      ),
      JsSide().play(
        "RNGaldaLio.startPlayback [{\"id\": \"1\"}]",
        "RNGaldaLio.pushListView [\"Shows\", []]",
        "RNGaldaLio.checkConnectionState []",
      ),
    )
  }
}
