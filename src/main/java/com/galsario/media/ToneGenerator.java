/*
 * Synthesizes a list of sine tones into PCM and pushes it to a sink in fixed-size frames on a
 * background thread. Callers add tones and set the sink and listener, then start records the
 * format and launches the worker. The worker plays every tone in list order and reports start,
 * each tone and stop to the listener. stop interrupts and joins it. Samples gather in a byte
 * stream and are cut into timestamp-zero frames after each tone.
 */
package com.galsario.media;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToneGenerator {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    // Copied on write, so a tone added while the worker plays the list does not disturb it.
    private final List<SineTone> tones = new CopyOnWriteArrayList<>();
    private DataSink sink;
    private ToneListener listener;
    private Thread thread;
    private int bitsPerSample;
    private int channels;

    private int frameSize;
    private int sampleRate;

    /**
     * The interruption check sits only between tones, so stop waits for the current tone to be
     * synthesized and written.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            LOG.debug("+");

            if (listener != null)
                listener.onStarted(ToneGenerator.this);

            try {
                LOG.debug("list:{}", tones.size());
                Iterator<SineTone> iterator = tones.iterator();
                ByteArrayOutputStream buff = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(buff);

                final double PI2 = 2 * Math.PI;
                // Multiplied by a frequency this gives the phase step; e.g. 440 Hz at 8000 Hz is
                // 2π·440/8000 ≈ 0.3456 radians per sample, and the phase restarts at zero for each
                // tone.
                double unit = PI2 / (double)sampleRate;   // radians per sample at 1 Hz

                while (!Thread.interrupted() && iterator.hasNext()) {
                    final SineTone tone = iterator.next();

                    LOG.debug("tone:{}", tone);

                    if (listener != null)
                        listener.onTone(ToneGenerator.this, tone);

                    final double step = unit * (double)tone.getFrequencyHz();

                    // Samples per channel are duration × rate / 1000 in integer math, e.g. 100 ms
                    // at 8000 Hz gives 800; each sample is written once per channel, so all
                    // channels carry identical data.
                    for (int i = 0; i < tone.getDurationMillis() * sampleRate / 1000; i++) {
                        final double sine = Math.sin(i * step) * tone.getVolume();
                        for (int c = 0; c < channels; c++) {
                            switch (bitsPerSample) {
                                // Unsigned 8-bit: 127·sine + 128 maps -1..1 onto 1..255 around the
                                // 128 midpoint.
                                case 8:
                                    outputStream.writeByte((byte)Math.round(127 * sine + 128));
                                    break;
                                // DataOutputStream writes big-endian, hence the byte reversal;
                                // scaling by 32767 keeps full volume within the signed short
                                // range.
                                case 16:
                                    // convert sine to short then use little endian
                                    outputStream.writeShort(Short.reverseBytes((short)(32767 * sine)));
                                    break;
                                // 32-bit samples are IEEE floats in -1..1, emitted low byte first
                                // like the 16-bit path.
                                case 32:
                                    int intBits = Float.floatToIntBits((float)sine);
                                    outputStream.write(new byte[] {
                                            (byte) intBits,
                                            (byte) (intBits >> 8),
                                            (byte) (intBits >> 16),
                                            (byte) (intBits >> 24)
                                    });
                                    break;
                                // Any other bit depth writes no bytes, so no frames are produced.
                                default:
                                    break;
                            }
                        }
                    }

                    // E.g. with 320-byte frames and 1700 bytes buffered, five frames at offsets 0
                    // to 1280 are written and the last 100 bytes wait for the next tone; bytes
                    // short of a frame after the last tone are not written.
                    if (buff.size() >= frameSize && sink != null) {
                        final byte[] bytes = buff.toByteArray();

                        int i = 0;
                        for (; (bytes.length - i) >= frameSize; i += frameSize) {
                            // The frame offset and the wrapped buffer's position both equal i,
                            // indexing into the shared array.
                            sink.write(new MediaFrame(0, i, frameSize, 0), ByteBuffer.wrap(bytes, i, frameSize));
                        }

                        buff.reset();
                        if (i < bytes.length) {
                            buff.write(bytes, i, bytes.length - i);
                        }
                    }
                }
            } catch (IOException e) {
                LOG.warn("Failed to write output - {}", e.getMessage());
            }

            if (listener != null)
                listener.onStopped(ToneGenerator.this);

            LOG.debug("-");
        }
    };

    public ToneGenerator() {
        LOG.trace("");
    }

    /**
     * Tones added after a worker has taken its iterator are not played by that run; tones are
     * never removed, so a later start replays the whole list.
     */
    public synchronized ToneGenerator addTone(SineTone tone) {
        tones.add(tone);
        return this;
    }

    public ToneGenerator setListener(ToneListener listener) {
        this.listener = listener;
        return this;
    }

    public ToneGenerator setSink(DataSink sink) {
        this.sink = sink;
        return this;
    }

    /**
     * frameSize is in bytes, sampleCount × channels × sampleBits / 8, e.g. 160 × 1 × 16 / 8 = 320.
     * Each call launches a new worker, and the method always returns true.
     */
    public synchronized boolean start(int sampleRate, int sampleBits, int sampleCount, int channels) {
        LOG.trace("");

        this.sampleRate = sampleRate;
        this.bitsPerSample = sampleBits;
        this.frameSize = sampleCount * channels * sampleBits / 8;
        this.channels = channels;

        LOG.debug("frameSamples:{} frameSizeInByte:{}", sampleCount, frameSize);

        thread = new Thread(runnable);
        thread.setName("ToneWorker");
        thread.start();

        return true;
    }

    /**
     * An interrupt of the calling thread during join is ignored, and the field is cleared anyway.
     */
    public void stop() {
        LOG.trace("");

        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e){
                // ignore
            }
            thread = null;
        }
    }


    public interface ToneListener {
        void onStarted(ToneGenerator generator);
        void onTone(ToneGenerator generator, SineTone tone);
        void onStopped(ToneGenerator generator);
    }

    /**
     * Lets a caller block until a run ends: onStopped sets the flag and wakes waiters, while
     * onStarted clears it so a new run must finish again.
     */
    public static class StartAwaitingListener implements ToneListener {
        private boolean started = false;

        @Override
        public synchronized void onStarted(ToneGenerator generator) {
            LOG.trace("");
            started = false;
        }

        @Override
        public void onTone(ToneGenerator generator, SineTone tone) {
            LOG.trace("");
        }

        @Override
        public synchronized void onStopped(ToneGenerator generator) {
            LOG.trace("");
            started = true;
            notifyAll();
        }

        // blocks until the generator reports it has stopped
        public synchronized void awaitStarted() throws InterruptedException {
            LOG.trace("");
            // The loop re-checks after each wakeup and returns at once if a run already ended with
            // no new run since.
            while (!started) {
                wait();
            }
        }
    }
}
