package com.galsario.m360.audio;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.galsario.media.DataSink;
import com.galsario.media.MediaFrame;

import java.nio.ByteBuffer;

/**
 * Create the communication between the native audio process and
 * java audio process
 * Native will call the methods for {@link Keep}
 */
public final class AudioCaptureBridge implements DataSink {
    /**
     * The static block runs nativeClassInitialize before any instance exists. The default callback
     * configures 48000 Hz, 16-bit, 512-sample frames and 2 channels, and it writes no data.
     */
    private static final AudioCaptureCallback DEFAULT_CALLBACK;
    static {
        nativeClassInitialize();
        DEFAULT_CALLBACK = new AudioCaptureCallback() {
            @Override
            public void start(DataSink sink) {
                sink.configure(48000, 16, 512, 2);
            }

            @Override
            public void stop() {

            }
        };
    }

    /**
     * Native pointer for the communication
     */
    @SuppressWarnings("unused")
    @Keep
    private long mNativePtr;

    private AudioCaptureCallback callback = DEFAULT_CALLBACK;

    /**
     * Native will call this to close
     */
    @Keep
    private void close() {
        callback.stop();
    }

    /**
     * Native will call this to open
     * @return the flag for native
     */
    @SuppressWarnings("UnusedReturnValue")
    @Keep
    private boolean open() {
        callback.start(this);
        return true;
    }

    /**
     * Set the audio callback
     * @param callback the {@link AudioCaptureCallback}
     */
    public void setCallback(final AudioCaptureCallback callback) {
        // Null falls back to the default, so callback is never null when native calls open or
        // close.
        this.callback = (callback == null) ? DEFAULT_CALLBACK : callback;
    }

    @Override
    public void write(@NonNull final MediaFrame mediaFrame, @NonNull final ByteBuffer data) {
        // The frame's offset and size select the bytes, and the buffer's position is not used. The
        // backing array may start at an offset into the buffer's array; a buffer with no array
        // is copied out.
        if (data.hasArray()) {
            nativeWrite(mNativePtr, data.array(), data.arrayOffset() + mediaFrame.offset, mediaFrame.size);
        } else {
            final byte[] bytes = new byte[mediaFrame.size];
            final ByteBuffer frame = data.duplicate();
            frame.position(mediaFrame.offset);
            frame.get(bytes);
            nativeWrite(mNativePtr, bytes, 0, bytes.length);
        }
    }

    @Override
    public void configure(int sampleRate, int bitsPerSample, int frameSize, int channels) {
        nativeConfigure(mNativePtr, sampleRate, bitsPerSample, frameSize, channels);
    }

    private static native void nativeClassInitialize();

    private static native void nativeConfigure(final long nativePtr, final int sampleRate, final int bitsPerSample, final int frameSize, final int channels);

    private static native void nativeWrite(final long nativePtr, final byte[] data, final int offset, final int size);
}
