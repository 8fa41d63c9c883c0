/*
 * A thin facade that maps pipeline calls onto the setters and hooks it inherits from H264Encoder.
 * setQuality chooses a BitrateSelector, and setSurfaceListener wraps a listener as a
 * CaptureSource. configure calls onFrameParams, and release calls onFlush.
 */
package com.galsario.media.video;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * The H.264 encoder as a video pipeline drives it: a quality picks the bitrates, configure starts
 * it at a size and frame rate, release drains and stops it. Its input surface is handed to the
 * surface listener when it exists and null before it goes away; encoded output goes to the frame
 * listener.
 */
public class VideoEncoder extends H264Encoder {

    public interface FrameListener extends EncodedFrameSink {
    }

    public interface SurfaceListener {
        void onSurfaceChanged(Surface surface);
    }

    public enum QualityLevel {
        HIGH,
        LOW
    }

    public VideoEncoder() {
        // HIGH is the default, so a new encoder uses HighBitrateSelector until setQuality says
        // otherwise.
        setQuality(QualityLevel.HIGH);
    }

    public void setQuality(QualityLevel quality) {
        // Only HIGH maps to HighBitrateSelector; LOW and null both map to DefaultBitrateSelector.
        setRateControl(QualityLevel.HIGH == quality ? new HighBitrateSelector() : new DefaultBitrateSelector());
    }

    public void setCodecProvider(CodecFactory codecFactory) {
        setCodecFactory(codecFactory);
    }

    public void setSurfaceListener(final SurfaceListener listener) {
        // A null listener clears the capture source. Otherwise the adapter passes surfaces on and
        // ignores buffers, because only the surface is used here.
        setCaptureSource(listener == null ? null : new CaptureSource() {
            @Override
            public void setOutputSurface(Surface surface) {
                listener.onSurfaceChanged(surface);
            }

            @Override
            public void receiveBuffer(ByteBuffer data) {
            }
        });
    }

    public void setFrameListener(FrameListener listener) {
        setFrameSink(listener);
    }

    public void configure(int width, int height, int frameRate) {
        onFrameParams(width, height, frameRate);
    }

    public void release() {
        onFlush();
    }
}
