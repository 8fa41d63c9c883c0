/*
 * Maps a format value to an int tag that the format builders switch on to choose the matching
 * MediaFormat setter. Null gives TYPE_NULL, and any unlisted class throws.
 */
package com.galsario.media.video;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public final class FormatValueTypes {
    static final int TYPE_NULL = 0;
    static final int TYPE_INTEGER = 1;
    static final int TYPE_LONG = 2;
    static final int TYPE_FLOAT = 3;
    static final int TYPE_STRING = 4;
    static final int TYPE_BYTE_BUFFER = 5;

    public static int valueTypeOf(@Nullable Object value) {
        if (value == null) return TYPE_NULL;

        if (value instanceof Integer) return TYPE_INTEGER;
        if (value instanceof Long) return TYPE_LONG;
        if (value instanceof Float) return TYPE_FLOAT;
        if (value instanceof String) return TYPE_STRING;
        if (value instanceof ByteBuffer) return TYPE_BYTE_BUFFER;
        // A Double or a Short ends here, since only Integer, Long, Float, String and ByteBuffer
        // match.
        throw new RuntimeException("invalid value for key");
    }
}
