package com.galsario.media;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Meta information of a media data frame.
 */
public class MediaFrame {
    /**
     * Source retention means flags are documentation only, and any int value is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FrameFlags {}

    /**
     * Codec this frame to skip encode/decode and pass through raw bytes.
     */
    @FrameFlags
    public static final int FLAG_PASSTHROUGH    = -2;
    /**
     * Error flag, the failure is kept in {@link #error}.
     */
    @FrameFlags
    public static final int FLAG_ERROR          = -1;
    /**
     * Normal data flag.
     */
    @FrameFlags
    public static final int FLAG_DATA           = 0;
    /**
     * End flag.
     */
    @FrameFlags
    public static final int FLAG_END            = 2;

    /**
     * Frame flags.
     */
    @FrameFlags
    public int flags;
    /**
     * Offset to the given data buffer.
     */
    public int offset;
    /**
     * Length in bytes to the given data buffer.
     */
    public int size;
    /**
     * Timestamp in unit of microsecond.
     */
    public long timestamp;
    /**
     * Error instance describing the failure.
     */
    public Throwable error;

    /**
     * All fields are zero or null, so flags equals FLAG_DATA.
     */
    public MediaFrame() {}

    public MediaFrame(int flags, int offset, int size, long timestamp) {
        this.flags = flags;
        this.offset = offset;
        this.size = size;
        this.timestamp = timestamp;
    }

    /**
     * The error frame has offset, size and timestamp 0.
     */
    public static MediaFrame fromError(Throwable t) {
        MediaFrame frame = new MediaFrame();
        frame.flags = FLAG_ERROR;
        frame.error = t;
        return frame;
    }

    @NonNull
    @Override
    public String toString() {
        // The hash code identifies the instance in logs. The error is not printed.
        return "<" +
                Integer.toHexString(hashCode()) +
                " flags:" + flags +
                " offset:" + offset +
                " size:" + size +
                " timestamp:" + timestamp +
                ">";
    }
}
