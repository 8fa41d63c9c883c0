/*
 * Encodes audio frames with a native library and forwards each result to the next sink. onOpen
 * creates a native encoder from the stream format and keeps its handle. onInput passes each
 * frame's bytes to that encoder and writes the returned buffer downstream with the input
 * timestamp. stopCodec frees the handle and zeroes it, so a repeated call does nothing.
 * Passthrough frames skip encoding and go on unchanged.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderImplOpus extends AbstractAudioCodec {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    static {
        // Runs once at class initialisation; a load failure is only logged, so the native methods
        // stay unlinked and throw when called.
        try {
            System.loadLibrary("media-opus-jni");
        } catch (UnsatisfiedLinkError e) {
            LOG.error("Failed to load library.\n", e);
        }
    }

    private long nativeHandle;

    public EncoderImplOpus(DataSink next) {
        super(next);

        LOG.trace("");
    }

    @Override
    protected void stopCodec() {
        LOG.info("+");
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            nativeHandle = 0;
        }
        LOG.info("-");
    }

    @Override
    protected void onInput(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        DataSink nextSink = getSink();
        if (frame.flags == MediaFrame.FLAG_PASSTHROUGH) {
            if (nextSink != null)
                nextSink.write(frame, data);
        } else {
            // Direct buffers are handed over as is, while heap buffers go through their backing
            // array, so non-direct input must be array-backed; a null result forwards nothing.
            ByteBuffer encoded = data.isDirect() ? nativeProcess(nativeHandle, data, frame.offset, frame.size) :
                                                   nativeProcessArray(nativeHandle, data.array(), frame.offset, frame.size);

            if (encoded != null && nextSink != null) {
                nextSink.write(new MediaFrame(0, 0, encoded.remaining(), frame.timestamp), encoded);
            }
        }
    }

    @Override
    protected void onOpen(int sampleRate, int sampleBits, int sampleCount, int channels) {
        LOG.info("+");
        nativeHandle = nativeCreate(sampleRate, sampleBits, sampleCount, channels);
        LOG.info("-");
    }

    private native long nativeCreate(int sampleRate, int sampleBits, int sampleCount, int channels);

    private native void nativeRelease(long handle);

    private native ByteBuffer nativeProcessArray(long handle, byte[] buffer, int offset, int count);

    private native ByteBuffer nativeProcess(long handle, ByteBuffer buffer, int offset, int count);
}
