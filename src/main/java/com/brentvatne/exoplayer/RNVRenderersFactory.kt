/*
 * Supplies the player's renderers, inheriting every renderer from DefaultRenderersFactory except
 * the video ones, where it adds a single StreamStartAwareVideoRenderer in their place.
 */
package com.brentvatne.exoplayer

import android.content.Context
import android.os.Handler
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * Only video renderer construction is overridden, so audio, text and other renderers come from the
 * parent unchanged. extensionRendererMode is not read, so out receives just the one codec-based
 * video renderer, built with this factory's own codec adapter factory and the parent's
 * dropped-frame notification limit.
 */
class RNVRenderersFactory(context: Context) : DefaultRenderersFactory(context) {
    @OptIn(UnstableApi::class)
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>
    ) {
        // 直接用默认 codec adapter 构造视频渲染器
        out.add(
            StreamStartAwareVideoRenderer(
                context,
                this.codecAdapterFactory,
                mediaCodecSelector,
                allowedVideoJoiningTimeMs,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY
            )
        )
    }
}
