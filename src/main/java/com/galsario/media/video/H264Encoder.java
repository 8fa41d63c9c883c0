/*
 * Drives an Android MediaCodec H.264 encoder whose input is a surface the capture source draws
 * into, and sends the encoded output to a frame sink. onFrameParams starts a worker thread and
 * posts the setup to it: create the codec through the factory, derive profile, level, bitrate and
 * frame rate from the codec's capabilities, then try format variants until one configures.
 * OutputCallback copies each output buffer to the sink and wakes onFlush when end of stream
 * arrives. onFlush waits for pending setup, drains the codec, then releases the codec, the surface
 * and the thread. requestKeyFrame asks the running codec for a sync frame and has SPS and PPS sent
 * ahead of it.
 */
package com.galsario.media.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Range;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(21)
public class H264Encoder extends VideoEncoderBase {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * Worker thread running the codec callbacks, created on first use
     */
    private HandlerThread workerThread;
    /**
     * Handler bound to the worker thread's looper
     */
    private Handler workerHandler;

    /**
     * Null before the first onFrameParams and again after onFlush has quit the looper.
     */
    @androidx.annotation.Nullable
    public Handler getWorkerHandler() {
        return workerHandler;
    }

    /**
     * Setup maps these to Baseline, Main and High; Baseline is the default.
     */
    public enum AvcProfile {
        BP,
        MP,
        HP
    }

    /**
     * Supplies a new codec on each setup; if create() throws, the posted setup rethrows it as a
     * RuntimeException on the worker thread.
     */
    private CodecFactory codecFactory;
    /**
     * Optional observer that receives every codec callback before this class handles it; it is
     * read when setup runs, so it must be set before onFrameParams.
     */
    private MediaCodec.Callback callback;

    private AvcProfile profile = AvcProfile.BP;
    /**
     * Passed to the format factory when setup runs, so a change takes effect from the next
     * onFrameParams.
     */
    private int iFrameInterval = 10;

    /**
     * Written by the posted setup on the worker thread and read by onFlush and requestKeyFrame
     * from the caller's thread.
     */
    private MediaCodec codec;
    private OutputCallback outputCallback;

    /**
     * Non-null only while a format has configured and started the codec; onFlush uses this to
     * decide whether to wait for end of stream.
     */
    private Surface inputSurface;

    /**
     * Returns before the codec exists because setup is posted to the worker thread, so
     * requestKeyFrame and onFlush may run before it. A setup not yet flushed is flushed first.
     */
    @Override
    public synchronized void onFrameParams(final int width, final int height, final int frameRate) {
        logger.trace("");
        // A non-null handler means an earlier setup is live, so it is torn down first; onFlush
        // also clears workerThread, so the check below then starts a new thread.
        if (workerHandler != null) {
            onFlush();
        }
        if (workerThread == null) {
            workerThread = new HandlerThread("Codec");
            workerThread.start();
        }
        workerHandler = new Handler(workerThread.getLooper());
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("");
                // A new OutputCallback for each setup, so end-of-stream and key-frame state never
                // carry over from a previous codec.
                outputCallback = new OutputCallback(callback, frameSink);
                try {
                    codec = codecFactory.create();
                    codec.setCallback(outputCallback);
                    logger.info("Choose codec <{}>", codec.getName());
                } catch (Exception e) {
                    throw new RuntimeException("Failed to create codec\n", e);
                }

                // Starts at the requested rate and is only corrected if the capability lookup
                // below succeeds.
                int deltaFps = frameRate;
                int bitrate = rateControl.selectBitrate(width, height);

                int codecProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
                switch (profile) {
                    case HP: {
                        codecProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
                        break;
                    }
                    case MP: {
                        codecProfile = MediaCodecInfo.CodecProfileLevel.AVCProfileMain;
                        break;
                    }
                }

                // pick the level from the macroblock rate
                int codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
                // Macroblocks per second, since a 16x16 macroblock covers 256 pixels. For example,
                // 1280x720 at 30 fps gives 108000, which stays at level 3.1; 1920x1080 at 30 fps
                // gives 243000, which is level 4; and at 60 fps it gives 486000, which is level
                // 5.1.
                final long macroblock = width * height * frameRate / 256;
                if (macroblock > 108000) {
                    codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel4;
                }
                if (macroblock > 245760) {
                    codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
                }
                // The Level 6 constant is only available from API 29.
                if (Build.VERSION.SDK_INT >= 29 && macroblock > 983040) {
                    codecLevel = MediaCodecInfo.CodecProfileLevel.AVCLevel6;
                }

                try {
                    final MediaCodecInfo info = codec.getCodecInfo();
                    // Capabilities of this particular codec for AVC, used to clamp the bitrate,
                    // the frame rate and the level.
                    final MediaCodecInfo.CodecCapabilities caps = info.getCapabilitiesForType("video/avc");
                    final MediaCodecInfo.CodecProfileLevel[] profileLevels = caps.profileLevels;
                    final MediaCodecInfo.VideoCapabilities videoCapabilities = caps.getVideoCapabilities();
                    bitrate = Math.min(bitrate, videoCapabilities.getBitrateRange().getUpper());
                    final Range<Double> fpsRange = videoCapabilities.getSupportedFrameRatesFor(width, height);
                    // A non-positive rate falls back to 30 and is then clamped into the range the
                    // codec supports at this size; with a range of 1 to 60, an input of 0 gives 30
                    // and an input of 120 gives 60.
                    if (deltaFps <= 0) {
                        deltaFps = 30;
                    }
                    deltaFps = Math.max(deltaFps, fpsRange.getLower().intValue());
                    deltaFps = Math.min(deltaFps, fpsRange.getUpper().intValue());

                    final StringBuilder sb = new StringBuilder();
                    sb.append("name=<").append(info.getName()).append("> ");
                    sb.append("width=<").append(videoCapabilities.getSupportedWidths()).append("> ");
                    sb.append("heights=<").append(videoCapabilities.getSupportedHeights()).append("> ");
                    sb.append("frameRates=<[").append(fpsRange.getLower().intValue()).append(", ").append(fpsRange.getUpper().intValue()).append("> ");
                    sb.append("alignment=<").append(videoCapabilities.getWidthAlignment()).append("x").append(videoCapabilities.getHeightAlignment()).append("> ");
                    sb.append("bitrate=<").append(videoCapabilities.getBitrateRange()).append("> ");
                    // Highest level the codec lists for the chosen profile, or 0 if it lists none;
                    // the loop also fills the debug log line.
                    int levelMaxEncode = 0;
                    if (profileLevels != null && profileLevels.length != 0) {
                        sb.append("profileLevels=<");
                        for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                            sb.append("[profile= ").append(profileLevel.profile).append(" level=").append(profileLevel.level).append("] ");
                            if (codecProfile == profileLevel.profile) {
                                levelMaxEncode = Math.max(levelMaxEncode, profileLevel.level);
                            }
                        }
                        sb.append(">");
                    }
                    logger.debug("Codec info {}", sb);

                    // The computed level can only be lowered to what the codec declares, never
                    // raised; for example, a computed 5.1 with a declared maximum of 4 gives 4.
                    // This relies on the level constants growing with the level.
                    if (levelMaxEncode > 0) {
                        codecLevel = Math.min(codecLevel, levelMaxEncode);
                    }
                } catch (Throwable e) {
                    // A failure in the lookup is only logged, and setup continues with the values
                    // computed up to that point.
                    logger.warn("Failed to get codec capability\n", e);
                }

                final FormatChain<MediaFormat> formatChain = new FormatChain<MediaFormat>();
                formatChain.addProvider(new ConfigurableFormatFactory("video/avc", width, height, deltaFps, bitrate, H264Encoder.this.iFrameInterval));
                // Each later provider is given the previous last provider as its source; the
                // profile and level link is only added from API 23.
                formatChain.addProvider(new RepeatFrameFormat(formatChain.getLastProvider(), 1));
                if (Build.VERSION.SDK_INT >= 23) {
                    formatChain.addProvider(new ProfileLevelFormat(formatChain.getLastProvider(), codecProfile, codecLevel));
                }

                // With reverse set to true, the last-added provider is tried first and the
                // first-added plain factory last. format is null if every variant is rejected, and
                // inputSurface then stays null, so the capture source is not attached and onFlush
                // does not wait for end of stream.
                final MediaFormat format = formatChain.selectDirected(new FormatChain.SetupValidator<MediaFormat>() {
                    @Override
                    public boolean accept(MediaFormat format) {
                        try {
                            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                            // The input surface has to be created after configure and before
                            // start.
                            inputSurface = codec.createInputSurface();
                            codec.start();
                            return true;
                        } catch (IllegalArgumentException | IllegalStateException | MediaCodec.CryptoException ex) {
                            logger.warn("Failed to configure MediaCodec - {}", ex.getMessage());
                        } catch (NullPointerException ex) {
                            logger.warn("Failed to start MediaCodec - {}", ex.getMessage());
                        }
                        // The codec goes back to its first state, with its callback, so the next
                        // format can configure it; the surface made for this one is released.
                        if (inputSurface != null) {
                            inputSurface.release();
                            inputSurface = null;
                        }
                        codec.reset();
                        codec.setCallback(outputCallback);
                        return false;
                    }
                }, true);
                logger.debug("Configure media format={}", format);

                // Lets the capture source render straight into the encoder's input surface.
                if (captureSource != null && inputSurface != null) {
                    captureSource.setOutputSurface(inputSurface);
                }
                logger.trace("");
            }
        });
    }

    @Override
    public synchronized void onFlush() {
        logger.trace("");
        if (workerThread == null) {
            // not init or already released
            logger.trace("");
            return;
        }
        // A setup still posted runs first, so the codec and its callback exist.
        HandlerSync.postAndWait(workerHandler);
        // Detach first so the capture source stops drawing into a surface that is about to be
        // released.
        if (captureSource != null && inputSurface != null) {
            captureSource.setOutputSurface(null);
        }
        // make codec flush out all pending output
        try {
            logger.debug("Signal EOS");
            codec.signalEndOfInputStream();
        } catch (IllegalStateException e) {
            // Reached when, for example, no format was accepted and the codec never started;
            // teardown continues anyway.
            logger.warn("Failed to signal EOS - {}", e.getMessage());
        }
        // Waits until OutputCallback sees END_OF_STREAM output, or until this thread is
        // interrupted; a codec that never started, with no input surface, has none to give.
        if (inputSurface != null) {
            outputCallback.awaitEndOfStream();
        }
        // Cleared so that later requestKeyFrame calls no longer reach this callback.
        outputCallback = null;

        logger.debug("Release surface");
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        try {
            logger.debug("Stop and release codec");
            codec.stop();
            codec.release();
            codec = null;
        } catch (IllegalStateException e) {
            logger.warn("Failed to stop and release codec\n", e);
        }

        logger.debug("Quit looper");
        // quitSafely lets messages already queued run before the looper ends, so the join below
        // returns after them.
        workerHandler.getLooper().quitSafely();
        workerHandler = null;
        try {
            logger.debug("Join worker thread");
            workerThread.join();
            workerThread = null;
        } catch (InterruptedException e) {
            // On interrupt, workerThread stays set and the interrupt flag is restored for the
            // caller.
            logger.warn("Failed to stop looper\n", e);
            Thread.currentThread().interrupt();
        }
        logger.trace("");
    }

    @Override
    public H264Encoder requestKeyFrame() {
        logger.debug("Request key frame");
        if (codec != null) {
            final Bundle bundle = new Bundle();
            bundle.putInt("request-sync", 0);
            codec.setParameters(bundle);
        }
        if (outputCallback != null) {
            outputCallback.requestKeyFrame();
        }
        return this;
    }

    /**
     * Read when the posted setup builds the OutputCallback, so it must be set before
     * onFrameParams.
     */
    public H264Encoder setCallback(MediaCodec.Callback callback) {
        this.callback = callback;
        return this;
    }

    public H264Encoder setCodecFactory(CodecFactory codecFactory) {
        this.codecFactory = codecFactory;
        return this;
    }

    /**
     * @param iFrameInterval key frame interval
     * @return this
     */
    public H264Encoder setIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
        return this;
    }

    /**
     * Read during setup, so it takes effect from the next onFrameParams.
     */
    public H264Encoder setProfile(@NonNull AvcProfile profile) {
        this.profile = profile;
        return this;
    }

    /**
     * Passes each codec callback to an optional delegate; a null delegate makes every method a
     * no-op, so subclasses can call super without checking.
     */
    private static class ForwardingCallback extends MediaCodec.Callback {
        private final MediaCodec.Callback delegate;

        public ForwardingCallback(MediaCodec.Callback callback) {
            this.delegate = callback;
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            if (delegate != null) {
                delegate.onError(codec, e);
            }
        }

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            if (delegate != null) {
                delegate.onInputBufferAvailable(codec, index);
            }
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            if (delegate != null) {
                delegate.onOutputBufferAvailable(codec, index, info);
            }
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            if (delegate != null) {
                delegate.onOutputFormatChanged(codec, format);
            }
        }
    }

    /**
     * Turns codec output into sink calls and keeps two flags: a pending key-frame request, and
     * whether end of stream has been seen, which awaitEndOfStream waits for on this object's
     * monitor.
     */
    private static class OutputCallback extends ForwardingCallback {
        private final EncodedFrameSink frameSink;
        private boolean keyFrameRequested;
        private boolean endOfStream;
        // Under the host the codec never puts out END_OF_STREAM; without this bound, stopping
        // a session waits forever.
        private static final long EOS_TIMEOUT_MS = 1000;

        public OutputCallback(MediaCodec.Callback callback, EncodedFrameSink frameSink) {
            super(callback);
            this.frameSink = frameSink;
        }

        public synchronized void requestKeyFrame() {
            logger.trace("");
            keyFrameRequested = true;
        }

        /**
         * Waits at most EOS_TIMEOUT_MS in total, because the time left is recomputed after each
         * wake-up; for example, if woken at 300 ms, it waits up to 700 ms more. It returns at once
         * if endOfStream is already set, and on interrupt it restores the flag and returns as if
         * the wait had timed out.
         */
        public synchronized void awaitEndOfStream() {
            logger.trace("");
            try {
                final long deadline = SystemClock.uptimeMillis() + EOS_TIMEOUT_MS;
                long left = EOS_TIMEOUT_MS;
                while (!endOfStream && left > 0) {
                    wait(left);
                    left = deadline - SystemClock.uptimeMillis();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            logger.trace("");
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            super.onError(codec, e);
            logger.warn("ex:{}", e.getMessage());
        }

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            super.onInputBufferAvailable(codec, index);
            logger.trace("");
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            super.onOutputBufferAvailable(codec, index, info);
            logger.trace("pos:{} flags:{}", info.offset, Integer.toHexString(info.flags));
            // Without a sink, the buffer is only passed to the delegate and released.
            if (frameSink == null) {
                logger.trace("");
                codec.releaseOutputBuffer(index, false);
                // Even without a sink, END_OF_STREAM still wakes awaitEndOfStream, so onFlush does
                // not have to wait out the full timeout.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                    signalEndOfStream();
                }
                return;
            }
            final ByteBuffer outputBuffer = codec.getOutputBuffer(index);
            // Narrows the buffer to this output's bytes; for example, offset 0 and size 5000 leave
            // 5000 remaining, which the sinks read as the frame size.
            outputBuffer.position(info.offset);
            outputBuffer.limit(info.offset + info.size);
            // Config output goes only to onConfig, not onFrame, and clears any pending key-frame
            // request, because SPS and PPS have just been sent.
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) > 0) {
                logger.info("Got CODEC_CONFIG 0x{}", Integer.toHexString(info.flags));
                frameSink.onConfig(outputBuffer);
                keyFrameRequested = false;
            } else {
                if ((info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) > 0) {
                    logger.info("Got KEY_FRAME 0x{}", Integer.toHexString(info.flags));
                    if (keyFrameRequested) {
                        keyFrameRequested = false;
                        // send SPS/PPS from the output format ahead of the requested key frame
                        logger.debug("Generate codec config");
                        try {
                            final MediaFormat format = codec.getOutputFormat();
                            final ByteBuffer sps = format.getByteBuffer("csd-0");
                            final ByteBuffer pps = format.getByteBuffer("csd-1");
                            if (sps != null && pps != null) {
                                // SPS followed by PPS in one direct buffer, rewound to position 0
                                // so the sink sees both; for example, 20 and 8 remaining bytes
                                // give a 28-byte buffer.
                                final ByteBuffer csd = ByteBuffer.allocateDirect(sps.remaining() + pps.remaining());
                                csd.put(sps);
                                csd.put(pps);
                                csd.rewind();
                                frameSink.onConfig(csd);
                            }
                        } catch (IllegalStateException e) {
                            logger.warn("Failed to get output format\n", e);
                        }
                    }
                }
                if ((info.flags & MediaCodec.BUFFER_FLAG_PARTIAL_FRAME) > 0) {
                    logger.debug("Got PARTIAL_FRAME 0x{}", Integer.toHexString(info.flags));
                }
                // When a config buffer was generated above, the sink receives it before this key
                // frame.
                frameSink.onFrame(outputBuffer, info.presentationTimeUs, info.flags);
            }
            // The sink has copied what it needs, so the codec can reuse the buffer.
            codec.releaseOutputBuffer(index, false);
            // End of stream is handled after the buffer is released: the sink hears it first, then
            // any caller in awaitEndOfStream is woken.
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                logger.info("Got END_OF_STREAM 0x{}", Integer.toHexString(info.flags));
                frameSink.onEndOfStream();
                signalEndOfStream();
            }
            logger.trace("");
        }

        private synchronized void signalEndOfStream() {
            endOfStream = true;
            notifyAll();
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
            super.onOutputFormatChanged(codec, format);
            logger.debug("format:{}", format);
            if (frameSink != null) {
                // The sink learns the size the codec actually outputs, read from the new format.
                frameSink.onFormatChanged(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            }
            synchronized (this) {
                // A format change marks the stream as running again, which clears any earlier end
                // of stream.
                endOfStream = false;
            }
        }
    }
}
