/*
 * Provides a static factory that returns a new AudioTrack builder.
 */
package com.galsario.media;

import android.media.AudioTrack;

public final class AudioTrackBuilders {
     public static AudioTrack.Builder newBuilder() {
         return new AudioTrack.Builder();
     }
}
