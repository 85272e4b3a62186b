/*
 * Extends the codec video renderer so that decoded frames timed before the start of the current
 * output stream are passed on as decode-only and skipped rather than shown. The start position is
 * captured each time the renderer moves to a new stream and cleared on every position reset.
 * processOutputBuffer checks each output buffer against it before handing the buffer to the
 * parent.
 */
package com.brentvatne.exoplayer

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.nio.ByteBuffer

@OptIn(UnstableApi::class)
internal class StreamStartAwareVideoRenderer(
    context: Context,
    codecAdapterFactory: MediaCodecAdapter.Factory,
    mediaCodecSelector: MediaCodecSelector,
    allowedJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    eventHandler: Handler?,
    eventListener: VideoRendererEventListener?,
    maxDroppedFramesToNotify: Int
) : MediaCodecVideoRenderer(
    context,
    codecAdapterFactory,
    mediaCodecSelector,
    allowedJoiningTimeMs,
    enableDecoderFallback,
    eventHandler,
    eventListener,
    maxDroppedFramesToNotify
) {
    /**
     * Start of the stream whose frames are being output, in microseconds; C.TIME_UNSET means no
     * lower bound is applied.
     */
    private var streamStartPositionUs = C.TIME_UNSET

    override fun onProcessedStreamChange() {
        super.onProcessedStreamChange()
        // Read only after the parent has handled the change, taken from the parent's output stream
        // start.
        streamStartPositionUs = outputStreamStartPositionUs
    }

    @Throws(ExoPlaybackException::class)
    override fun onPositionReset(positionUs: Long, joining: Boolean) {
        // Cleared before the parent resets, so frames after a seek are not held to the previous
        // stream's start until the next stream change sets it again.
        streamStartPositionUs = C.TIME_UNSET
        super.onPositionReset(positionUs, joining)
    }

    @Throws(ExoPlaybackException::class)
    override fun processOutputBuffer(
        positionUs: Long,
        elapsedRealtimeUs: Long,
        codec: MediaCodecAdapter?,
        buffer: ByteBuffer?,
        bufferIndex: Int,
        bufferFlags: Int,
        sampleCount: Int,
        bufferPresentationTimeUs: Long,
        isDecodeOnlyBuffer: Boolean,
        isLastBuffer: Boolean,
        format: Format
    ): Boolean {
        // Example: with a stream start of 5,000,000 µs, a frame at 4,960,000 µs is passed on as
        // skippable even when the codec did not mark it decode-only, while a frame at exactly
        // 5,000,000 µs is not, because the comparison is strict.
        val shouldSkip = isDecodeOnlyBuffer ||
            (streamStartPositionUs != C.TIME_UNSET && bufferPresentationTimeUs < streamStartPositionUs)

        // Only the decode-only argument is replaced; every other argument reaches the parent as
        // received.
        return super.processOutputBuffer(
            positionUs,
            elapsedRealtimeUs,
            codec,
            buffer,
            bufferIndex,
            bufferFlags,
            sampleCount,
            bufferPresentationTimeUs,
            shouldSkip,
            isLastBuffer,
            format
        )
    }
}
