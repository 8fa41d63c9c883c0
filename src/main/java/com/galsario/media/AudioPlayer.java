package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base player. open is deferred until configure supplies a format. write drops frames unless the
 * player is opened and not paused.
 */
public abstract class AudioPlayer implements DataSink {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private AudioConfig format;

    /**
     * Set when open is called before a format is known. configure then completes the open.
     */
    private boolean pendingOpen = false;

    private boolean opened = false;

    private boolean paused = false;

    protected abstract void doClose(boolean waitFinish);

    protected abstract void doWrite(MediaFrame frame, ByteBuffer buffer);

    /**
     *
     * @param sampleRate    Audio sample rate.
     * @param sampleBits    Size in bits of sample.
     * @param frameSize     Frame size.
     * @param numChannels   Number of audio channels
     */
    protected abstract void doOpen(int sampleRate, int sampleBits, int frameSize, int numChannels);

    protected abstract void doSetPaused(boolean paused);

    public synchronized AudioPlayer close() {
        // Closes without waiting for queued playback to finish.
        return closeWithWait(false);
    }

    /**
     * @param waitForFinish whether to wait for playback left to finish
     */
    public synchronized AudioPlayer closeWithWait(boolean waitForFinish) {
        LOG.debug("waitPlaybackFinish:{}", waitForFinish);
        if ( !opened ) {
            LOG.warn("Already closed");
        } else {
            doClose(waitForFinish);
            opened = false;
        }

        return this;
    }

    /**
     *
     * @param frame frame
     * @param buffer buffer
     */
    @Override
    public synchronized void write(@NonNull final MediaFrame frame, @NonNull final ByteBuffer buffer) {
        if ( !opened ) {
            LOG.error("Player is not opened!!!");
            return;
        }

        // Frames written while paused are discarded, not buffered.
        if (paused) return;

        doWrite(frame, buffer);
    }

    @Override
    public void configure(final int sampleRate, final int sampleBits, final int frameSize, final int numChannels) {
        LOG.debug("sampleRate:{} sampleBits:{} frameSize:{} numChannels:{}", sampleRate, sampleBits, frameSize, numChannels);
        // A new format does not reopen an already opened player, because open returns early when
        // opened.
        format = new AudioConfig(sampleRate, sampleBits, frameSize, numChannels);

        if (pendingOpen) {
            open();
            pendingOpen = false;
        }
    }

    public boolean isOpened() {
        return opened;
    }

    public synchronized AudioPlayer open() {
        if (opened) {
            LOG.warn("Already opened");
            return this;
        }

        if (format == null) {
            pendingOpen = true;
            LOG.info("Audio format is not set, pending open player");
            return this;
        }

        doOpen(format.sampleRate, format.sampleBits, format.frameSize, format.channels);
        // Set only after doOpen returns, so a doOpen that throws leaves the player closed.
        opened = true;

        return this;
    }

    public synchronized AudioPlayer setPaused(boolean paused) {
        this.paused = paused;
        doSetPaused(paused);
        return this;
    }
}
