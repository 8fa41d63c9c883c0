/*
 * Attaches a platform Visualizer to the given audio session each time configure runs, and logs FFT
 * magnitudes from its callbacks; this class does not handle the frames themselves. configure
 * releases any earlier Visualizer before it creates a new one, and finalize releases the last one.
 */
package com.galsario.media;

import android.media.audiofx.Visualizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualizerSink extends DataSink.DelegatingSink {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * Visualizer rates are in millihertz, so this asks for 10 captures per second, lowered to the
     * platform maximum if that is smaller.
     */
    private final static int DEFAULT_CAPTURE_RATE = 10000;

    private final int audioSession;
    private Visualizer visualizer;
    private final Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
            // Visualizer FFT bytes hold the DC and Nyquist real parts in bytes 0 and 1, then pairs
            // of real and imaginary parts. 1024 bytes give 513 magnitudes, and a pair of 3 and 4
            // gives 5. The values are magnitudes, not decibels.
            float[] dbValues = new float[bytes.length / 2 + 1];

            dbValues[0] = Math.abs(bytes[0]);
            dbValues[bytes.length / 2] = Math.abs(bytes[1]);
            for (int i = 1; i < bytes.length / 2; i++) {
                dbValues[i] = (float) Math.hypot(bytes[2 * i], bytes[2 * i + 1]);
            }

            logger.trace("db:{}", dbValues);
        }
    };

    public VisualizerSink(DataSink next, int audioSession) {
        super(next);
        logger.trace("+");

        this.audioSession = audioSession;
    }

    private void release() {
        logger.trace("+");

        if (null != visualizer) {
            visualizer.setEnabled(false);
            visualizer.release();
        }
    }

    private void start() {
        logger.trace("+");

        int captureRate = Math.min(DEFAULT_CAPTURE_RATE, Visualizer.getMaxCaptureRate());
        logger.debug("Visualizer capture rate:{} default:{} max:{}", captureRate, DEFAULT_CAPTURE_RATE, Visualizer.getMaxCaptureRate());
        visualizer = new Visualizer(this.audioSession);
        // Only FFT capture is requested, so the waveform callback never gets data.
        visualizer.setDataCaptureListener(captureListener, captureRate, false, true);
        visualizer.setEnabled(true);
    }

    @Override
    public void configure(int sampleRate, int sampleBit, int frameSize, int numChannels) {
        super.configure(sampleRate, sampleBit, frameSize, numChannels);

        if (null != visualizer) {
            release();
        }

        start();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        logger.trace("+");

        release();
    }
}
