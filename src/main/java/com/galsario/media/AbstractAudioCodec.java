/*
 * Gates audio input on an open state. write passes frames to onInput only while the codec is
 * opened, start runs onOpen with the stored format, and stop runs stopCodec. write, configure,
 * start and stop are synchronized on the instance, so onInput, onOpen and stopCodec never overlap
 * when they are reached through these methods.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for codecs that can open only once the audio format is known. Calling start before
 * configure marks the open as pending, and configure then performs it.
 */
public abstract class AbstractAudioCodec extends DataSink.DelegatingSink {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");
    private DataSink.AudioConfig format;
    private boolean openPending = false;
    private boolean opened = false;
    public static int defaultStride = 4;
    public static int defaultOffset = 0;

    public AbstractAudioCodec(DataSink sink) {
        super(sink);
    }

    protected abstract void onInput(MediaFrame frame, ByteBuffer data);

    protected abstract void onOpen(int sampleRate, int sampleBits, int frameSize, int numChannels);

    protected abstract void stopCodec();

    @Override
    public synchronized void write(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        if (!this.opened) {
            LOG.error("Encoder is not opened!!!");
        } else {
            this.onInput(frame, data);
        }

    }

    @Override
    public synchronized void configure(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        super.configure(sampleRate, sampleBits, frameSize, numChannels);
        LOG.debug("sampleRate:{} sampleBits:{} frameSize:{} numChannels:{}", sampleRate, sampleBits, frameSize, numChannels);
        // On a codec that is already open, this only replaces the stored format. The running codec
        // keeps its old settings until stop and start.
        this.format = new DataSink.AudioConfig(sampleRate, sampleBits, frameSize, numChannels);
        // An open requested before the format was known is carried out now
        if (this.openPending) {
            // format is already set at this point, so start opens the codec instead of marking the
            // open as pending again.
            this.start();
            this.openPending = false;
        }

    }

    /**
     * Calling stop while closed does nothing, and it does not clear an open that is still pending.
     */
    public synchronized AbstractAudioCodec stop() {
        if (!this.opened) {
            LOG.warn("Already closed");
            return this;
        } else {
            this.stopCodec();
            this.opened = false;
            return this;
        }
    }

    protected DataSink getSink() {
        return this.next;
    }

    public boolean isOpened() {
        return this.opened;
    }

    /**
     * Every branch returns this, so calls can be chained.
     */
    public synchronized AbstractAudioCodec start() {
        if (this.opened) {
            LOG.warn("Already opened");
            return this;
        } else if (this.format == null) {
            this.openPending = true;
            LOG.info("Audio format is not set, pending open encoder");
            return this;
        } else {
            this.onOpen(this.format.sampleRate, this.format.sampleBits, this.format.frameSize, this.format.channels);
            this.opened = true;
            return this;
        }
    }
}
