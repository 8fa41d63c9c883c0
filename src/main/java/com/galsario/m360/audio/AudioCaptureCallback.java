package com.galsario.m360.audio;

import com.galsario.media.DataSink;

/**
 * Interface for the audio source and data sink
 */
@SuppressWarnings("unused")
public interface AudioCaptureCallback {

    /**
     * The audio sources
     */
    int SOURCE_DEFAULT = 0;
    /**
     * ProjectionAudioCapture uses MediaProjection capture only for SOURCE_TERTIARY; every other
     * value uses the microphone.
     */
    int SOURCE_SECONDARY = 1;
    int SOURCE_TERTIARY = 2;

    /**
     * Stop capturing
     */
    void stop();

    /**
     * Ready to accept audio data and call
     * {@link DataSink#configure(int, int, int, int)}
     * {@link DataSink#write(com.galsario.media.MediaFrame, java.nio.ByteBuffer)}
     *
     * @param sink sink for audio data
     */
    void start(final DataSink sink);
}
