/*
 * Base link of a sink chain: each callback is handed unchanged to the next sink, or dropped when
 * there is none. Subclasses override a callback, do their own work, then call the super method to
 * keep the chain going.
 */
package com.galsario.media.video;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForwardingFrameSink implements EncodedFrameSink {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * May be null, which makes this the last link of the chain.
     */
    private final EncodedFrameSink next;

    public ForwardingFrameSink(EncodedFrameSink next) {
        logger.trace("");
        this.next = next;
    }

    @Override
    public void onConfig(ByteBuffer buffer) {
        logger.trace("");
        if (next != null) {
            next.onConfig(buffer);
        }
    }

    @Override
    public void onEndOfStream() {
        logger.trace("");
        if (next != null) {
            next.onEndOfStream();
        }
    }

    @Override
    public void onFrame(ByteBuffer buffer, long presentationTimeUs, int flags) {
        logger.trace("");
        if (next != null) {
            next.onFrame(buffer, presentationTimeUs, flags);
        }
    }

    @Override
    public void onFormatChanged(int width, int height) {
        logger.trace("");
        if (next != null) {
            next.onFormatChanged(width, height);
        }
    }
}
