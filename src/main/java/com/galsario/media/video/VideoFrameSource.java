/*
 * Declares the pulling side of a frame pipeline: open() before use, getFormat() and read() to
 * fetch data, and close() to end it. ForwardingVideoFrameSource relays each call to a delegate
 * fixed at construction, and returns null from read() and getFormat() when that delegate is null.
 * Subclasses override single calls to add behaviour around them.
 */
package com.galsario.media.video;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public interface VideoFrameSource {

    enum FrameDeliveryMode {
        PUSH,
        PULL,
    }

    /**
     * Poll frame into buffer, until having got frames would return
     *
     * @param buffer vacancy buffer
     *
     * @return filled detail
     *
     * @throws IllegalStateException in case of the input is not in opened state
     */
    @Nullable
    Decoder.VideoBufferInfo read(@NonNull ByteBuffer buffer) throws IllegalStateException;

    void close();

    @Nullable
    Decoder.VideoFormat getFormat() throws IllegalStateException;

    void open();

    class ForwardingVideoFrameSource implements VideoFrameSource {
        @Nullable
        private VideoFrameSource delegate;

        public ForwardingVideoFrameSource(VideoFrameSource source) {
            delegate = source;
        }

        @Keep
        @Override
        public Decoder.VideoBufferInfo read(@NonNull ByteBuffer buffer) throws IllegalStateException {
            if (delegate != null) {
                return delegate.read(buffer);
            }
            return null;
        }

        @Keep
        @Override
        public void close() {
            if (delegate != null) {
                delegate.close();
            }
        }

        @Keep
        @Override
        public Decoder.VideoFormat getFormat() throws IllegalStateException {
            if (delegate != null) {
                return delegate.getFormat();
            }
            return null;
        }

        @Keep
        @Override
        public void open() {
            if (delegate != null) {
                delegate.open();
            }
        }
    }
}
