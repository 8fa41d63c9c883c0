/*
 * Runs audio frames through native code from the media-opus-jni library and writes each non-null
 * result to the data sink. openCodec creates a native instance, decode feeds frames to it, and
 * closeCodec frees it; the handle is 0 whenever no instance exists.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecoderImplOpus extends AudioDecoder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    static {
        // A load failure is only logged; later native calls then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("media-opus-jni");
        } catch (UnsatisfiedLinkError ex) {
            LOG.error("Failed to load library.\n", ex);
        }
    }

    /**
     * closeCodec zeroes it after freeing, so a second close does nothing.
     */
    private long nativeHandle;

    public DecoderImplOpus(DataSink sink) {
        super(sink);
        LOG.trace("");
    }

    @Override
    protected void openCodec(int trackIndex, int sampleRate, int channelCount, int bitrate) {
        LOG.info("+");
        nativeHandle = nativeCreate(trackIndex, sampleRate, channelCount, bitrate);
        LOG.info("-");
    }

    @Override
    protected void closeCodec() {
        LOG.info("+");
        if (nativeHandle != 0) {
            nativeRelease(nativeHandle);
            nativeHandle = 0;
        }
        LOG.info("-");
    }

    @Override
    protected void decode(@NonNull MediaFrame frame, @NonNull ByteBuffer buffer) {
        DataSink callback;
        // Only flags -2 bypasses native code and goes to the sink unchanged; every other value is
        // processed natively.
        switch (frame.flags) {
            case -2: {
                callback = getSink();
                if (callback != null) {
                    callback.write(frame, buffer);
                }
                break;
            }
            default: {
                // Direct buffers are passed as they are, heap buffers as their backing array, with
                // the frame's offset and size.
                buffer = buffer.isDirect()
                        ? nativeProcess(nativeHandle, buffer, frame.offset, frame.size)
                        : nativeProcessArray(nativeHandle, buffer.array(), frame.offset, frame.size);
                // A null result or a missing sink writes nothing; the output frame takes the
                // result's remaining byte count and the input's timestamp.
                if (buffer != null) {
                    callback = getSink();
                    if (callback != null) {
                        callback.write(
                                new MediaFrame(0, 0, buffer.remaining(), frame.timestamp),
                                buffer);
                    }
                }
                break;
            }
        }
    }

    private native long nativeCreate(int trackIndex, int sampleRate, int channelCount, int bitrate);

    private native ByteBuffer nativeProcess(long handle, ByteBuffer buffer, int offset, int size);

    private native ByteBuffer nativeProcessArray(long handle, byte [] array, int offset, int size);

    private native void nativeRelease(long handle);
}
