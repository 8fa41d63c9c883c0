/*
 * Serves as the base for decoders placed in a DataSink chain. It stores the format that configure
 * passes in, and it opens the codec only once a format exists: an open before the first configure
 * sets pendingOpen, and that configure then performs the open. write hands frames to decode only
 * while the decoder is opened and does not forward them itself. The subclass's openCodec, decode
 * and closeCodec do the codec work.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AudioDecoder extends DataSink.DelegatingSink {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    private DataSink.AudioConfig format;

    private boolean pendingOpen = false;
    private boolean opened = false;

    public AudioDecoder(DataSink next) {
        super(next);
    }

    /**
     * Frames that arrive before open or after close are logged and dropped.
     */
    @Override
    synchronized public void write(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        if (!opened) {
            logger.error("Decoder is not opened!!!");
            return;
        }

        decode(frame, data);
    }

    @Override
    public void configure(int sampleRate, int sampleBit, int frameSize, int numChannels) {
        super.configure(sampleRate, sampleBit, frameSize, numChannels);
        logger.debug("sampleRate:{} sampleBits:{} frameSize:{} numChannels:{}", sampleRate, sampleBit, frameSize, numChannels);

        format = new DataSink.AudioConfig(sampleRate, sampleBit, frameSize, numChannels);

        // Only the first configure after an early open opens the codec here. A later configure
        // replaces format but leaves an already open codec as it is; the next open reads the new
        // format.
        if (pendingOpen) {
            open();

            pendingOpen = false;
        }
    }

    synchronized public AudioDecoder close() {
        logger.trace("+");

        if (!opened) {
            logger.warn("Already closed");
            return this;
        }

        closeCodec();

        opened = false;

        return this;
    }

    protected DataSink getSink() {
        return next;
    }

    public boolean isOpened() {
        return opened;
    }

    synchronized public AudioDecoder open() {
        logger.trace("+");

        if (opened) {
            logger.warn("Already opened");
            return this;
        }

        if (null == format) {
            pendingOpen = true;
            logger.info("Audio format is not set, pending open decoder");
            return this;
        }

        openCodec(format.sampleRate, format.sampleBits, format.frameSize, format.channels);

        opened = true;

        return this;
    }

    abstract protected void closeCodec();

    abstract protected void decode(MediaFrame frame, ByteBuffer data);

    abstract protected void openCodec(int sampleRate, int sampleBits, int frameSize, int channels);
}
