/*
 * Wraps an integer source value and offers two shared constants, for the values 7 and 1. equals
 * and hashCode use only the value, but equals also requires the same class. A ProjectionSource
 * (value 0) therefore never equals a plain AudioSource, and two ProjectionSources are equal
 * whatever projections they hold.
 */
package com.galsario.media;

import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class AudioSource {
    public static final AudioSource VOICE_COMMUNICATION = new AudioSource(7);
    public static final AudioSource MIC = new AudioSource(1);

    private final int value;

    public AudioSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            AudioSource that = (AudioSource) o;
            return this.value == that.value;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.value;
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    public static class ProjectionSource extends AudioSource {
        private final MediaProjection projection;

        public ProjectionSource(MediaProjection projection) {
            super(0);
            this.projection = projection;
        }

        public MediaProjection getProjection() {
            return this.projection;
        }
    }
}
