/*
 * Replays GalroDex module calls through JsSide, then inspects the Recorder tracker to see what
 * each call passed on. Before configure, a call emits a GalroDexError event instead of reaching
 * the tracker. After configure, the module converts JS metadata into ParselyMetadata and
 * ParselyVideoMetadata.
 */
package com.galrodex

import com.facebook.react.JsSide
import com.parsely.parselyandroid.GalroDex
import com.parsely.parselyandroid.ParselyMetadata
import com.parsely.parselyandroid.ParselyVideoMetadata
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GalroDexModuleTest {
  @Test
  fun callsReachTheTrackerWithConvertedMetadataOnceConfigured() {
    val js = JsSide()
    val meta = """{"authors":["Ann",3],"tags":["jazz"],"section":"music","imageUrl":"https://img.example/1.jpg","title":"T","pubDate":"2024-01-02T03:04:05Z"}"""
    assertEquals(
      listOf(
        "event RCTDeviceEventEmitter.emit [\"GalroDexError\",{\"method\":\"trackPause\",\"message\":\"Parsely SDK not configured\"}]",
        "GalroDex.trackPause => undefined",
        "GalroDex.configure resolved null",
        "GalroDex.configure resolved null",
      ),
      js.play("GalroDex.trackPause []", "GalroDex.configure [\"site.example\", 0]", "GalroDex.configure [\"site.example\", 5]"),
    )
    val tracker = GalroDex.sharedInstance() as GalroDex.Recorder
    // The tracker holds neither configure interval, 0 or 5; it reads 30.
    assertEquals(30, tracker.flushInterval)
    // Drops what configure recorded, so the indexes below match the six calls.
    tracker.sent.clear()
    js.play(
      "GalroDex.trackPageView [\"https://site.example/a\", null, $meta, {\"n\": 3, \"empty\": {}}]",
      "GalroDex.startEngagement [\"https://site.example/a\", \"https://ref.example\"]",
      "GalroDex.stopEngagement []",
      "GalroDex.trackPlay [\"v1\", null, \"https://site.example/v\", 12.5, $meta, null]",
      "GalroDex.trackPause []",
      "GalroDex.resetVideo [\"v1\", \"https://site.example/v\"]",
    )
    val pubDate = Instant.parse("2024-01-02T03:04:05Z").toEpochMilli()
    val page = tracker.sent[0].args[2] as ParselyMetadata
    val video = tracker.sent[3].args[2] as ParselyVideoMetadata
    // Removing the metadata leaves the url, the null referrer turned into "", and extra data in
    // which 3 became 3.0 and the empty nested object was dropped.
    assertEquals(listOf("https://site.example/a", "", mapOf("n" to 3.0)), tracker.sent[0].args - page)
    // Non-string authors such as 3 are dropped, imageUrl becomes thumbUrl, and the ISO pubDate
    // becomes the same epoch milliseconds.
    assertEquals(
      listOf(listOf("Ann"), "https://site.example/a", "music", listOf("jazz"), "https://img.example/1.jpg", "T", pubDate),
      listOf(page.authors, page.link, page.section, page.tags, page.thumbUrl, page.title, page.pubDate!!.timeInMillis),
    )
    assertEquals(listOf("https://site.example/v", "", video, null), tracker.sent[3].args)
    // The video takes its id and duration from the call and its title and pubDate from the
    // metadata; 12.5 seconds becomes 13.
    assertEquals(listOf("v1", "T", pubDate, 13), listOf(video.videoId, video.title, video.pubDate!!.timeInMillis, video.durationSeconds))
    assertEquals(
      listOf("trackPageview", "startEngagement", "stopEngagement", "trackPlay", "trackPause", "resetVideo"),
      tracker.sent.map { it.method },
    )
    assertEquals(listOf("https://site.example/a", "https://ref.example", null), tracker.sent[1].args)
  }
}
