/*
 * Wraps a child media source and rewrites the ad state of each period its timeline hands out. Ad
 * groups placed after zero and at or before a bypass position then report their unavailable or
 * available ads as played. The bypass position starts unset and can only move forward through
 * setBypassUpTo. Each change publishes a fresh BypassTimeline built on the last child timeline.
 * Until a position is set, the child timeline passes through untouched. The nested Factory wraps
 * whatever its delegate factory creates and keeps the last wrapper, so callers can reach it to set
 * the position.
 */
package com.brentvatne.exoplayer;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.ForwardingTimeline;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.WrappingMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

/**
 * Wraps any MediaSource and marks mid-roll ad cue-points up to the bypass
 * position as played, so playback continues with content instead of those ads.
 */
public final class SnapbackBypassMediaSource extends WrappingMediaSource {

    /**
     * Microseconds on the same clock as the ad group times it is compared with. C.TIME_UNSET means
     * no bypass has been requested yet.
     */
    private long bypassUpToUs = C.TIME_UNSET;
    /**
     * The child's own unpatched timeline, kept so setBypassUpTo can publish a patched copy without
     * waiting for the child. It is null until the first child refresh.
     */
    private Timeline childTimeline;

    public SnapbackBypassMediaSource(MediaSource mediaSource) {
        super(mediaSource);
    }

    /** Sets the bypass position (µs). The bypass only ever grows, never shrinks. */
    public void setBypassUpTo(long maClockUs) {
        // An unset position accepts any value; otherwise only a larger one replaces it. For
        // example, with 30_000_000 stored, a call with 10_000_000 or 30_000_000 does nothing,
        // while 45_000_000 widens the window.
        if (bypassUpToUs == C.TIME_UNSET || maClockUs > bypassUpToUs) {
            bypassUpToUs = maClockUs;
            // Before the child has reported a timeline there is nothing to patch.
            // onChildSourceInfoRefreshed applies the stored position once it arrives.
            if (childTimeline != null) {
                refreshSourceInfo(new BypassTimeline(childTimeline, bypassUpToUs));
            }
        }
    }

    @Override
    protected void onChildSourceInfoRefreshed(Timeline timeline) {
        // Stored unpatched, so every later wrap starts from the child's own ad state rather than
        // from one that is already patched.
        childTimeline = timeline;
        refreshSourceInfo(bypassUpToUs != C.TIME_UNSET
                ? new BypassTimeline(timeline, bypassUpToUs)
                : timeline);
    }

    /** Whether any mid-roll ad within the bypass window still needs to play. */
    public static boolean hasUnplayedMidrollUpTo(AdPlaybackState state, long maxUs) {
        // Starting at removedAdGroupCount skips groups the state reports as removed. The method
        // returns true at the first bypassable group with an unplayed ad, and false when there are
        // no groups.
        for (int i = state.removedAdGroupCount; i < state.adGroupCount; i++) {
            AdPlaybackState.AdGroup group = state.getAdGroup(i);
            if (isBypassable(group, maxUs) && group.hasUnplayedAds()) return true;
        }
        return false;
    }

    /**
     * AdPlaybackState is immutable, so each withPlayedAd result is reassigned and the caller's
     * state is left as it was. When no ad qualifies, the same instance comes back.
     */
    static AdPlaybackState markPlayed(AdPlaybackState state, long maxUs) {
        for (int i = state.removedAdGroupCount; i < state.adGroupCount; i++) {
            AdPlaybackState.AdGroup group = state.getAdGroup(i);
            if (!isBypassable(group, maxUs)) continue;
            for (int j = 0; j < group.count; j++) {
                // Only unavailable and available ads change; ads already played, skipped or in
                // error keep their state.
                if (group.states[j] == AdPlaybackState.AD_STATE_UNAVAILABLE
                        || group.states[j] == AdPlaybackState.AD_STATE_AVAILABLE) {
                    state = state.withPlayedAd(i, j);
                }
            }
        }
        return state;
    }

    private static boolean isBypassable(AdPlaybackState.AdGroup group, long maxUs) {
        // Excludes pre-rolls at time zero or below and post-rolls at C.TIME_END_OF_SOURCE. The
        // bound is inclusive, so a group at exactly 30_000_000 µs is bypassed when maxUs is
        // 30_000_000.
        return group.timeUs > 0 && group.timeUs != C.TIME_END_OF_SOURCE && group.timeUs <= maxUs;
    }

    /** Patches the AdPlaybackState on every {@code getPeriod} call, reusing the
     * last result while the source state is unchanged. */
    private static final class BypassTimeline extends ForwardingTimeline {
        /**
         * Fixed for this instance; a new position is applied by building a new timeline.
         */
        private final long bypassUpToUs;
        /**
         * Cache keyed by reference identity: an equal but distinct source state is patched again.
         */
        private AdPlaybackState lastSource;
        private AdPlaybackState lastPatched;

        BypassTimeline(Timeline delegate, long bypassUpToUs) {
            super(delegate);
            this.bypassUpToUs = bypassUpToUs;
        }

        @Override
        public Period getPeriod(int periodIndex, Period period, boolean setIds) {
            // The child fills in the period first; only its ad state is then replaced.
            super.getPeriod(periodIndex, period, setIds);
            period.adPlaybackState = patch(period.adPlaybackState);
            return period;
        }

        /**
         * Synchronized so lastSource and lastPatched are always read and written as a pair.
         */
        private synchronized AdPlaybackState patch(AdPlaybackState src) {
            if (src != lastSource) {
                lastSource = src;
                lastPatched = markPlayed(src, bypassUpToUs);
            }
            return lastPatched;
        }
    }

    public static final class Factory implements MediaSource.Factory {
        private final MediaSource.Factory delegate;
        /**
         * Overwritten by each createMediaSource call, so only the newest wrapper is reachable. It
         * is null before the first call.
         */
        private SnapbackBypassMediaSource lastCreated;

        public Factory(MediaSource.Factory delegate) {
            this.delegate = delegate;
        }

        public SnapbackBypassMediaSource getLastCreated() {
            return lastCreated;
        }

        @Override
        public MediaSource.Factory setDrmSessionManagerProvider(
                DrmSessionManagerProvider drmSessionManagerProvider) {
            // Forwarded so the inner sources get the setting. Returning this keeps chained calls
            // on the wrapping factory.
            delegate.setDrmSessionManagerProvider(drmSessionManagerProvider);
            return this;
        }

        @Override
        public MediaSource.Factory setLoadErrorHandlingPolicy(
                LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            delegate.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
            return this;
        }

        @Override
        public int[] getSupportedTypes() {
            return delegate.getSupportedTypes();
        }

        @Override
        public MediaSource createMediaSource(MediaItem mediaItem) {
            MediaSource inner = delegate.createMediaSource(mediaItem);
            SnapbackBypassMediaSource wrapped = new SnapbackBypassMediaSource(inner);
            lastCreated = wrapped;
            return wrapped;
        }
    }
}
