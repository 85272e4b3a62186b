package com.torlelor.comscore

import com.facebook.react.JsSide
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamSenseModuleTest {
  @Test
  fun constantsAreTheTwelveEventNames() {
    val names = listOf(
      "AD_END", "AD_PAUSE", "AD_PLAY", "BUFFER_START", "BUFFER_STOP", "END",
      "NEW_PLAYBACK_SESSION", "PAUSE", "PLAY", "RESUME", "SEEK_START", "SET_POSITION",
    )
    val printed = JsSide().play("StreamSense.getConstants []").single()
    val constants = JSONObject(printed.removePrefix("StreamSense.getConstants => "))
    assertEquals(names, constants.keys().asSequence().sorted().toList())
    names.forEach { assertEquals(it, constants.getString(it)) }
  }
}
