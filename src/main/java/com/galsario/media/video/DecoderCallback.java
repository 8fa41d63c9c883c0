/*
 * Declares the callbacks a decoder uses to report that it opened, that its format changed, and
 * each output frame. ForwardingDecoderCallback passes every call unchanged to a delegate given at
 * construction and silently drops calls when that delegate is null.
 */
package com.galsario.media.video;

import java.nio.ByteBuffer;

public interface DecoderCallback {
    void onOpened(Decoder decoder);

    void onFormatChanged(Decoder decoder, Decoder.VideoFormat format);

    void onFrame(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer buffer);

    class ForwardingDecoderCallback implements DecoderCallback {
        /**
         * Fixed for the object's lifetime; when it is null, every method is a no-op.
         */
        private final DecoderCallback delegate;

        public ForwardingDecoderCallback(DecoderCallback callback) {
            delegate = callback;
        }

        @Override
        public void onOpened(Decoder decoder) {
            if (delegate != null) {
                delegate.onOpened(decoder);
            }
        }

        @Override
        public void onFormatChanged(Decoder decoder, Decoder.VideoFormat format) {
            if (delegate != null) {
                delegate.onFormatChanged(decoder, format);
            }
        }

        @Override
        public void onFrame(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer buffer) {
            if (delegate != null) {
                delegate.onFrame(decoder, info, buffer);
            }
        }
    }
}
