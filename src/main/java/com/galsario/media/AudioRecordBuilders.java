/*
 * Provides a static factory returning a fresh, unconfigured AudioRecord builder.
 */
package com.galsario.media;

import android.media.AudioRecord;

public final class AudioRecordBuilders {
    public static AudioRecord.Builder newBuilder() {
        return new AudioRecord.Builder();
    }
}
