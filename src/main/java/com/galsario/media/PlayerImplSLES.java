package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays PCM through the native OpenSL ES library. A handle of 0 means closed.
 */
public class PlayerImplSLES extends AudioPlayer {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private long nativeHandle;

    static {
        try {
            // A load failure is only logged. Later native calls from this class would then throw
            // UnsatisfiedLinkError.
            System.loadLibrary("media-sles-jni");
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Failed to load library.\n", e);
        }
    }

    @Override
    protected void doClose(boolean renderDone) {
        LOG.trace("");
        // The guard makes repeated closes do nothing. renderDone is passed to the native release.
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle, renderDone);
            nativeHandle = 0;
        }
    }

    @Override
    protected void doOpen(int sampleRate, int sampleBits, int sampleCount, int channels) {
        // sampleCount is not passed to the native player.
        nativeHandle = nativeCreate(sampleRate, sampleBits, channels);
    }

    @Override
    protected void doWrite(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        // Frames with zero or negative size are dropped with a warning.
        if (frame.size <= 0) {
            LOG.warn("exit for buffer invalid");
            return;
        }

        if (data.isDirect()) {
            // The long microsecond timestamp is widened to double for the native call.
            nativeProcessBuffer(nativeHandle, data, frame.offset, frame.size, frame.timestamp);
        } else {
            nativeProcessArray(nativeHandle, data.array(), frame.offset, frame.size, frame.timestamp);
        }
    }

    @Override
    protected void doSetPaused(boolean paused) {
        // Pausing is only logged; native playback is not changed.
        LOG.trace("");
    }

    /**
     * Returns native handle to the audio player.
     *
     * @param sampleRate  Number of samples per second.
     * @param sampleBits  Number of bits per sample.
     * @param channels    Number of audio channels.
     * @return native audio player handle.
     */
    private native long nativeCreate(int sampleRate, int sampleBits, int channels);

    /**
     * @param handle      Native audio player handle.
     * @param buffer      Input data in Java byte array.
     * @param offset      Number of offset bytes where the data begins at.
     * @param count       Number of data bytes.
     * @param time        Time stamp.
     */
    private native void nativeProcessArray(long handle, byte[] buffer, int offset, int count, double time);

    /**
     * @param handle      Native audio player handle.
     * @param buffer      Input data in direct byte buffer.
     * @param offset      Number of offset bytes where the data begins at.
     * @param count       Number of data bytes.
     * @param time        Time stamp.
     */
    private native void nativeProcessBuffer(long handle, ByteBuffer buffer, int offset, int count, double time);

    /**
     * Releases native resources.
     *
     * @param handle      Native audio player handle.
     */
    private native void nativeRelease(long handle, boolean renderDone);
}
