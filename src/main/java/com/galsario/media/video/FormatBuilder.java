/*
 * Lets a caller try formats in turn, calling pop until one works or null ends the search.
 */
package com.galsario.media.video;

import android.media.MediaFormat;

/**
 * Hands out candidate formats, most specific first, built from the values set on it.
 */
public interface FormatBuilder {
    void setValue(String key, Object value);

    /**
     * The next candidate, or null when none is left.
     */
    MediaFormat pop();

    /**
     * How many candidates there are.
     */
    int size();
}
