/*
 * Checks that RNVRenderersFactory differs from DefaultRenderersFactory only in video. Both
 * factories are built the same way with extension renderers preferred. The test expects exactly
 * one video renderer, a StreamStartAwareVideoRenderer, and the same non-video renderer classes in
 * the same order. It runs under Robolectric with a plain Application.
 */
package com.brentvatne.exoplayer

import android.os.Handler
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.metadata.MetadataOutput
import androidx.media3.exoplayer.text.TextOutput
import androidx.media3.exoplayer.video.VideoRendererEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RNVRenderersFactoryTest {
    @Test fun oneStreamStartAwareVideoRendererAndDefaultOthers() {
        val context = RuntimeEnvironment.getApplication()
        // Both factories get the same mode, handler and listeners, so any difference comes from
        // the factory alone.
        fun build(factory: DefaultRenderersFactory) = factory
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .createRenderers(Handler(Looper.getMainLooper()), object : VideoRendererEventListener {},
                object : AudioRendererEventListener {}, TextOutput { }, MetadataOutput { })
            .toList()
        val renderers = build(RNVRenderersFactory(context))
        val video = renderers.filter { it.trackType == C.TRACK_TYPE_VIDEO }
        assertEquals(1, video.size)
        assertTrue(video[0] is StreamStartAwareVideoRenderer)
        // Compares classes in order rather than instances, so a swapped or reordered audio or text
        // renderer fails the test.
        fun others(list: List<Renderer>) = list.filter { it.trackType != C.TRACK_TYPE_VIDEO }.map { it.javaClass }
        assertEquals(others(build(DefaultRenderersFactory(context))), others(renderers))
    }
}
