/*
 * Tests SnapbackBypassMediaSource over a child source that publishes one seekable 60 s period with
 * three single-ad groups at 0, 10 s and 20 s. The test records every timeline the wrapper
 * publishes. It checks which groups show as played as setBypassUpTo grows and then tries to
 * shrink. It then checks the static hasUnplayedMidrollUpTo on the same ad layout.
 */
package com.brentvatne.exoplayer

import androidx.media3.common.AdPlaybackState
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.source.BaseMediaSource
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SinglePeriodTimeline
import androidx.media3.exoplayer.source.ads.SinglePeriodAdTimeline
import androidx.media3.exoplayer.upstream.Allocator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SnapbackBypassMediaSourceTest {
    private val item = MediaItem.fromUri("https://example.com/v.mp4")
    // Pre-roll at 0, mid-rolls at 10 s and 20 s, one ad each.
    private val ads = AdPlaybackState("ads", 0, 10_000_000, 20_000_000)
        .withAdCount(0, 1).withAdCount(1, 1).withAdCount(2, 1)

    @Test fun midrollsInsideTheGrowingBypassWindowArePublishedAsPlayed() {
        val child = object : BaseMediaSource() {
            override fun getMediaItem() = item
            override fun maybeThrowSourceInfoRefreshError() {}
            // Throws because the test only prepares the source and reads timelines; it never
            // creates periods.
            override fun createPeriod(id: MediaSource.MediaPeriodId, a: Allocator, startUs: Long): MediaPeriod = throw UnsupportedOperationException()
            override fun releasePeriod(p: MediaPeriod) {}
            override fun releaseSourceInternal() {}
            // refreshSourceInfo publishes during prepareSource, which the first assertion relies
            // on.
            override fun prepareSourceInternal(t: TransferListener?) = refreshSourceInfo(
                SinglePeriodAdTimeline(SinglePeriodTimeline(60_000_000, true, false, false, null, item), ads))
        }
        val source = SnapbackBypassMediaSource(child)
        var published: Timeline? = null
        // The caller keeps only the latest timeline, so each playedGroups call sees the most
        // recent one.
        source.prepareSource({ _, timeline -> published = timeline }, null, PlayerId.UNSET)
        // Reads period 0's ad state, where a group counts as played when it has no unplayed ads;
        // for example, [false, true, false] means only the 10 s group.
        fun playedGroups() = published!!.getPeriod(0, Timeline.Period()).adPlaybackState.let { s ->
            (0 until s.adGroupCount).map { !s.getAdGroup(it).hasUnplayedAds() } }

        assertEquals(listOf(false, false, false), playedGroups())
        source.setBypassUpTo(15_000_000)
        // 15 s covers the 10 s mid-roll but not the 20 s one, and the pre-roll at 0 stays unplayed
        // because only mid-rolls are bypassed.
        assertEquals(listOf(false, true, false), playedGroups())
        source.setBypassUpTo(5_000_000) // never shrinks
        // The 10 s group stays marked after the smaller value.
        assertEquals(listOf(false, true, false), playedGroups())
        source.setBypassUpTo(20_000_000)
        // The bound is inclusive: 20 s marks the group that sits exactly at 20 s.
        assertEquals(listOf(false, true, true), playedGroups())

        // 10 s reaches the unplayed 10 s mid-roll, while 5 s reaches only the pre-roll, which is
        // not a mid-roll.
        assertEquals(true, SnapbackBypassMediaSource.hasUnplayedMidrollUpTo(ads, 10_000_000))
        assertEquals(false, SnapbackBypassMediaSource.hasUnplayedMidrollUpTo(ads, 5_000_000))
        // With the 10 s ad played, no unplayed mid-roll lies at or before 15 s.
        assertEquals(false, SnapbackBypassMediaSource.hasUnplayedMidrollUpTo(ads.withPlayedAd(1, 0), 15_000_000))
    }
}
