/*
 * Declares the receiving side of a frame pipeline: a format update and a frame with its info.
 * ForwardingVideoFrameSink relays both calls to a delegate, set at construction or later with
 * setDelegate(), and drops them while that delegate is null.
 */
package com.galsario.media.video;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public interface VideoFrameSink {
    void onFormatChanged(@Nullable Decoder.VideoFormat format);

    void onFrame(@Nullable Decoder.VideoBufferInfo info, ByteBuffer buffer);

    class ForwardingVideoFrameSink implements VideoFrameSink {
        private VideoFrameSink delegate;

        public ForwardingVideoFrameSink(VideoFrameSink sink) {
            delegate = sink;
        }

        /**
         * Starts with no delegate, so calls are dropped until setDelegate() is called.
         */
        public ForwardingVideoFrameSink() {
        }

        public void setDelegate(VideoFrameSink sink) {
            delegate = sink;
        }

        @Override
        public void onFormatChanged(@Nullable Decoder.VideoFormat format) {
            if (delegate != null) {
                delegate.onFormatChanged(format);
            }
        }

        @Override
        public void onFrame(@Nullable Decoder.VideoBufferInfo info, ByteBuffer buffer) {
            if (delegate != null) {
                delegate.onFrame(info, buffer);
            }
        }
    }
}
