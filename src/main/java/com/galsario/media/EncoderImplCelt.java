/*
 * Runs audio frames through native code from the media-celt-jni library and writes each non-null
 * result to the data sink. onOpen creates a native instance, onInput feeds frames to it, and
 * stopCodec frees it; the handle is 0 whenever no instance exists.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncoderImplCelt extends AbstractAudioCodec {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    static {
        // A load failure is only logged; later native calls then throw UnsatisfiedLinkError.
        try {
            System.loadLibrary("media-celt-jni");
        } catch (UnsatisfiedLinkError ex) {
            LOG.error("Failed to load library.\n", ex);
        }
    }

    /**
     * stopCodec zeroes it after freeing, so a second stop does nothing.
     */
    private long nativeHandle;

    public EncoderImplCelt(DataSink sink) {
        super(sink);
        LOG.trace("");
    }

    @Override
    protected void onOpen(int trackIndex, int sampleRate, int channelCount, int bitrate) {
        LOG.info("+");
        nativeHandle = nativeCreate(trackIndex, sampleRate, channelCount, bitrate);
        LOG.info("-");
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
    protected void onInput(@NonNull MediaFrame frame, @NonNull ByteBuffer buffer) {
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
