/*
 * Captures audio with an AudioRecordCapture and feeds it to the sink that the caller passes to
 * start, using 44100 Hz, 16 bits, frame size 480 and 2 channels. A small state machine guards the
 * calls: start acts only in INITED and stop only in STARTED, and stop returns to INITED.
 */
package com.galsario.m360.audio;

import android.Manifest;
import android.media.projection.MediaProjection;
import android.os.Build;

import androidx.annotation.RequiresPermission;

import com.galsario.media.AudioRecordCapture;
import com.galsario.media.AudioSource;
import com.galsario.media.DataSink;
import com.galsario.media.MediaProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AudioCallback for {@link android.media.AudioRecord}
 */
public class ProjectionAudioCapture implements AudioCaptureCallback {
    private final static Logger logger = LoggerFactory.getLogger("ST-M360");
    private MediaProcessor recorder;

    private int sampleRate     = 44100;
    private int bitsPerSample  = 16;
    private int frameSize      = 480;
    private int channelCount   = 2;

    private State     state           = State.UNINIT;

    @RequiresPermission(Manifest.permission.RECORD_AUDIO)
    public ProjectionAudioCapture(final MediaProjection projection, final int source) {
        // Only SOURCE_TERTIARY uses the projection, and below Android Q the state stays UNINIT, so
        // start and stop then do nothing; every other source takes the microphone.
        if (source == SOURCE_TERTIARY) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                logger.warn("Audio capture via MediaProjection should not be enabled under Android Q");
                return;
            }
            this.recorder = new AudioRecordCapture(new AudioSource.ProjectionSource(projection));
        } else {
            this.recorder = new AudioRecordCapture(AudioSource.MIC);
        }

        this.state = State.INITED;
    }

    private enum State {
        UNINIT,
        INITED,
        STARTED
    }

    @Override
    public void start(DataSink sink) {
        if (!State.INITED.equals(this.state)) return;

        this.recorder.setCallback(sink);
        // The sink gets the format before process starts the recorder.
        sink.configure(sampleRate, bitsPerSample, frameSize, channelCount);

        try {
            this.recorder.process(sampleRate, bitsPerSample, frameSize, channelCount);
        } catch (UnsupportedOperationException exp) {
            logger.warn("Failed to start recorder - {}", exp.getMessage());
            // On failure the state stays INITED, so start may be called again.
            return;
        }
        this.state = State.STARTED;
    }

    @Override
    public void stop() {
        if (!State.STARTED.equals(this.state)) return;
        recorder.release();
        this.state = State.INITED;
    }
}
