/*
 * Wraps creation of a playback-capture configuration builder bound to the given media projection,
 * with filters left unset.
 */
package com.galsario.media;

import android.media.AudioPlaybackCaptureConfiguration;
import android.media.projection.MediaProjection;

public final class PlaybackCaptureConfigs {
    public static AudioPlaybackCaptureConfiguration.Builder newBuilder(MediaProjection projection) {
        return new AudioPlaybackCaptureConfiguration.Builder(projection);
    }
}
