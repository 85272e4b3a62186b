/*
 * Checks that the renderer skips output buffers timed before the current stream's start, and stops
 * holding them back after resetPosition. It enables the renderer on an empty sample stream and
 * replaces that stream with one starting at 5 s. It then calls the private processOutputBuffer by
 * reflection, passing a proxy codec that records which buffer indexes it releases. A true result
 * means the buffer was handled at once; false means it waits.
 */
package com.brentvatne.exoplayer

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.Clock
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.RendererConfiguration
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.SampleStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StreamStartAwareVideoRendererTest {
    /**
     * isReady is false and reads return RESULT_NOTHING_READ, so the stream never yields samples
     * and only the direct calls below supply output buffers.
     */
    private val stream = object : SampleStream {
        override fun isReady() = false
        override fun maybeThrowError() {}
        override fun readData(f: FormatHolder, b: DecoderInputBuffer, flags: Int) = androidx.media3.common.C.RESULT_NOTHING_READ
        override fun skipData(positionUs: Long) = 0
    }

    @Test fun buffersBeforeStreamStartAreSkippedUntilPositionReset() {
        val renderer = StreamStartAwareVideoRenderer(RuntimeEnvironment.getApplication(),
            MediaCodecAdapter.Factory.getDefault(RuntimeEnvironment.getApplication()), MediaCodecSelector.DEFAULT,
            0, false, null, null, DefaultRenderersFactory.MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY)
        val format = Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build()
        val periodId = MediaSource.MediaPeriodId(Any())
        renderer.init(0, PlayerId.UNSET, Clock.DEFAULT)
        // The renderer must be initialized and enabled before replaceStream can run.
        renderer.enable(RendererConfiguration.DEFAULT, arrayOf(format), stream, 0, false, true, 0, 0, periodId)
        // A second stream starting at 5 s, taken on at once since nothing was queued.
        renderer.replaceStream(arrayOf(format), stream, 5_000_000, 0, periodId)

        val released = mutableListOf<Int>()
        // Every adapter method returns null, and only releaseOutputBuffer calls are recorded, by
        // their buffer index.
        val codec = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaCodecAdapter::class.java)) { _, m, a ->
            if (m.name == "releaseOutputBuffer") released += a[0] as Int
            null
        } as MediaCodecAdapter
        // Looked up among the renderer class's own declared methods, so a rename or a move into a
        // superclass makes first() throw.
        val process = StreamStartAwareVideoRenderer::class.java.declaredMethods
            .first { it.name == "processOutputBuffer" }.apply { isAccessible = true }
        fun output(index: Int, timeUs: Long) =
            process.invoke(renderer, timeUs, 0L, codec, null, index, 0, 1, timeUs, false, false, format) as Boolean

        assertEquals(true, output(1, 4_960_000)) // before the stream start: skipped as decode-only
        assertEquals(false, output(2, 5_000_000)) // passed through: waits for its render time
        // Seeks to 4 s, which is before the 5 s start, so the 4.96 s time that was skipped earlier
        // now passes like any other.
        renderer.resetPosition(4_000_000)
        assertEquals(false, output(3, 4_960_000)) // start cleared: no longer held back
        // Only buffer 1 was released, because skipping releases a buffer at once, while buffers 2
        // and 3 were left waiting.
        assertEquals(listOf(1), released)
    }
}
