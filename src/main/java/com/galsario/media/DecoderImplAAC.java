/*
 * Runs audio frames through native code from the media-aac-jni library and writes each non-null
 * result to the data sink. openCodec creates a native instance from the stream parameters plus the
 * object type and raw flag set beforehand; decode feeds frames to it and closeCodec frees it. The
 * handle field links these and is 0 when no instance exists.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecoderImplAAC extends AudioDecoder implements Controllable {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    static {
        // A load failure is only logged; a later native call then throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("media-aac-jni");
        } catch (UnsatisfiedLinkError ex) {
            LOG.error("Failed to load library.\n", ex);
        }
    }

    /**
     * 0 means none; closeCodec frees it and zeroes it, so a second close does nothing.
     */
    private long nativeHandle;
    /**
     * Passed to nativeCreate; 39 unless setVolume replaced it before openCodec.
     */
    private int audioObjectType;
    private boolean raw;

    public DecoderImplAAC(DataSink sink) {
        super(sink);
        LOG.trace("");
        audioObjectType = 39;
    }

    /**
     * Stores its argument as the audio object type for the next openCodec; an open instance is not
     * changed.
     */
    @Override
    public void setVolume(int objectType) {
        audioObjectType = objectType;
    }

    /**
     * Stores the raw flag for the next openCodec; an open instance keeps the value it was created
     * with.
     */
    @Override
    public void setMuted(boolean raw) {
        this.raw = raw;
    }

    @Override
    protected void openCodec(int trackIndex, int sampleRate, int channelCount, int bitrate) {
        LOG.info("+");
        nativeHandle = nativeCreate(trackIndex, sampleRate, channelCount, bitrate, audioObjectType, raw);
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

    /**
     * frame.flags 2 is logged and dropped, -2 is written to the sink unchanged, and any other
     * value is processed natively from frame.offset for frame.size bytes.
     */
    @Override
    protected void decode(@NonNull MediaFrame frame, @NonNull ByteBuffer buffer) {
        DataSink callback;
        switch (frame.flags) {
            case 2: {
                LOG.info("It is a config frame, error will occur if it processed by AAC SW decoder");
                break;
            }
            case -2: {
                callback = getSink();
                if (callback != null) {
                    callback.write(frame, buffer);
                }
                break;
            }
            default: {
                // Direct buffers go to native code as they are, heap buffers as their backing
                // array, with the same offset and size.
                buffer = buffer.isDirect()
                        ? nativeProcess(nativeHandle, buffer, frame.offset, frame.size)
                        : nativeProcessArray(nativeHandle, buffer.array(), frame.offset, frame.size);
                // A null result writes nothing, and a missing sink drops it; the new frame is
                // built from the output's remaining byte count and the input's timestamp.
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

    private native long nativeCreate(int trackIndex, int sampleRate, int channelCount, int bitrate,
                                     int audioObjectType, boolean raw);

    private native ByteBuffer nativeProcess(long handle, ByteBuffer buffer, int offset, int size);

    private native ByteBuffer nativeProcessArray(long handle, byte [] array, int offset, int size);

    private native void nativeRelease(long handle);
}
