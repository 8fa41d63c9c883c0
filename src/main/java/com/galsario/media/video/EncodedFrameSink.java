/*
 * Callbacks through which encoded video output flows to a consumer: output size changes, codec
 * config bytes, frames and end of stream.
 */
package com.galsario.media.video;

import java.nio.ByteBuffer;

public interface EncodedFrameSink {
    void onFormatChanged(int width, int height);

    void onConfig(ByteBuffer buffer);

    void onFrame(ByteBuffer buffer, long presentationTimeUs, int flags);

    void onEndOfStream();
}
