/*
 * Decodes video with Android MediaCodec on two worker threads. open() starts an input thread that,
 * for each format returned by readFormat(), selects a codec, logs its capabilities, tries
 * candidate formats until one configures and starts, then launches an output thread and feeds it
 * buffers from decodeInput() until end of stream or a format change. The output thread dispatches
 * each decoded buffer, renders it subject to an optional frame-rate cap and reports format
 * changes. Both threads share the codec field; the input thread joins the output thread before
 * stopping and releasing the codec, and reset() joins the input thread. notifyError() forwards
 * only the first error after each new input thread starts.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A video decoder implementation that use Media Codec library.
 */
@TargetApi(16)
public class MediaCodecDecoder extends Decoder {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * Gates the per-poll and format-change info logs in the output loop; with false they are never
     * emitted.
     */
    private static final boolean DEBUG = false;

    /**
     * Used both for the first codec selection of a session and for re-creating the codec after a
     * failed configure, so a replacement set through setCodecFactory applies to the next selection
     * made.
     */
    private MediaCodecSelector codecFactory = new MediaCodecSelector.BlacklistFallbackSelector();

    /**
     * Shared by both threads: the input thread creates, configures, stops, releases and nulls it,
     * and it does so only after joining the output thread, which dequeues from it.
     */
    private MediaCodec codec;

    private VideoFormat videoFormat;
    /**
     * Set once by notifyError and cleared only by open() before a new input thread starts; the
     * input loop checks it after each session to decide whether to read another format.
     */
    private volatile boolean failed = false;
    private final Object failedLock = new Object();
    /**
     * Holds the codec's input format captured right after start; the output thread compares its
     * width and height with the cropped output size when the output format changes.
     */
    private MediaFormat outputFormat;
    /**
     * Owned by open() and reset(): open() starts it only while it is null, and reset() clears it
     * after a successful join.
     */
    private Thread inputThread;

    /**
     * Started by the input thread for each session and cleared by closeOutput once joined.
     */
    private Thread outputThread;
    
    /**
     * Minimum gap between rendered frames; 0 disables throttling, so every decoded frame is
     * rendered.
     */
    private long frameIntervalNanos;
    /**
     * Time of the last frame actually rendered, read and written only by the output thread;
     * dropped frames leave it unchanged.
     */
    private long lastFrameTimeNanos;

    /**
     * Each pass of the outer loop is one decoding session for one video format; the loop ends on a
     * null format, a codec error, or the failed flag after a session.
     */
    private final Runnable inputRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.info("CodecInput+ start polling raw data for MediaCodec");
            done:
            while (!Thread.currentThread().isInterrupted()) {
                // A null format ends all decoding, not just this session.
                final VideoFormat vid = readFormat();
                if (vid == null) {
                    LOG.warn("CodecInput break main loop, due to read format failed");
                    break;
                }

                // Kept so the output thread can copy rotation and codec type into the
                // format-change notification.
                videoFormat = vid;
                LOG.info("CodecInput read video format:{}", vid);

                final String mime;
                try {
                    // Any failure to obtain a codec is reported with capability 1, action 1 and
                    // stops the input loop.
                    final MediaCodecSelector.CodecResult result = codecFactory.selectByType(vid.codec);
                    codec = result.codec;
                    mime = result.mimeType;
                } catch (IOException | IllegalArgumentException | NullPointerException e) {
                    LOG.error("CodecInput break main loop, failed to create codec\n", e);
                    notifyError(1, 1, e.toString());
                    break;
                } catch (Exception e) {
                    LOG.error("CodecInput break main loop, failed to create codec, unknown exception:\n", e);
                    notifyError(1, 1, e.toString());
                    break;
                }

                try {
                    // Failure to read the name is only logged; decoding continues.
                    LOG.debug("CodecInput Choose codec:{}", codec.getName());
                } catch (Exception e) {
                    LOG.error("CodecInput MediaCodec getname error\n", e);
                }
                // Everything in this block only feeds debug logs, and any Throwable is swallowed
                // so capability queries can never stop decoding.
                try {
                    final MediaCodecInfo info = codec.getCodecInfo();

                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(mime);
                    MediaCodecInfo.VideoCapabilities video = capabilities.getVideoCapabilities();
                    MediaCodecInfo.CodecProfileLevel[] pls = capabilities.profileLevels;

                    Integer wmax = (Integer) video.getSupportedWidths().getUpper();
                    // The height limit is queried for the widest supported width, giving the
                    // maximum size logged below.
                    Integer hmax = (Integer) video.getSupportedHeightsFor(wmax).getUpper();
                    LOG.debug("Codec capabilities 720P@{} 1080P@{} 4K@{} MAX {}x{}@{}", ((Double)video.getSupportedFrameRatesFor(1280,720).getUpper()).intValue(), ((Double)video.getSupportedFrameRatesFor(1920,1080).getUpper()).intValue(), ((Double)video.getSupportedFrameRatesFor(3840,2160).getUpper()).intValue(), wmax, hmax, ((Double)video.getSupportedFrameRatesFor(wmax,hmax).getUpper()).intValue());

                    //stat codec capabilities
                    StringBuilder sb = new StringBuilder();
                    sb.append(" name=<")
                      .append(info.getName())
                      .append(">")

                      .append(" width=<")
                      .append(video.getSupportedWidths())
                      .append(">")

                      .append(" heights=<")
                      .append(video.getSupportedHeights())
                      .append(">")

                      .append(" frameRates=<")
                      .append("[")
                      .append(video.getSupportedFrameRates().getLower())
                      .append(", ")
                      .append(video.getSupportedFrameRates().getUpper())
                      .append(">")

                      .append(" alignment=<")
                      .append(video.getWidthAlignment())
                      .append("x")
                      .append(video.getHeightAlignment())
                      .append(">")

                      .append(" bitrate=<")
                      .append(video.getBitrateRange())
                      .append(">")
                    ;
                    // Profile and level pairs are appended only when the codec reports at least
                    // one.
                    if (pls != null && pls.length != 0) {
                        sb.append(" profileLevels=<");
                        int maxLevel = 0;
                        for (MediaCodecInfo.CodecProfileLevel level : pls) {
                            sb.append("[profile=")
                                    .append(level.profile)
                                    .append(" level=")
                                    .append(level.level)
                                    .append("] ");
                            if (MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline == level.profile) {
                                maxLevel = Math.max(maxLevel, level.level);
                            }
                        }
                        sb.append(">");
                    }
                    LOG.debug("Codec info {}", sb);
                } catch (Throwable t) {
                    LOG.warn("Failed to get codec capability\n", t);
                }

                // Stays false unless some candidate format both configures and starts.
                boolean isReady = false;
                {
                    //config format
                    final FormatBuilder fmtBuilder = FormatBuilderFactory.create(mime, vid.width, vid.height);

                    // These keys are set once on the builder, so every candidate format it yields
                    // carries them.
                    fmtBuilder.setValue("push-blank-buffers-on-shutdown", 1);
                    // The low-latency key is added only on Android 11 (API 30) and newer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        fmtBuilder.setValue("low-latency", 1);
                    }
                    // Sized for one frame at 1.5 bytes per pixel: 1920×1080 gives 1920*1080*3/2 =
                    // 3,110,400 bytes.
                    fmtBuilder.setValue(MediaFormat.KEY_MAX_INPUT_SIZE, vid.width * vid.height * 3 / 2);

                    //try different format
                    Exception ex = null;
                    MediaFormat fmt;
                    // pop() yields candidate formats in turn; the first that configures and starts
                    // ends the loop, and a null from pop() means every candidate has been tried.
                    while ((fmt = fmtBuilder.pop()) != null) {
                        // the codec is released after a failed configure, so create it again
                        if (codec == null) {
                            try {
                                // Only the codec is taken from the new selection; the mime type
                                // from the first selection is kept.
                                codec = codecFactory.selectByType(vid.codec).codec;
                            } catch (IOException | IllegalArgumentException | NullPointerException e) {
                                ex = e;
                                LOG.error("CodecInput break main loop, failed to re-create codec\n", e);
                                break;
                            } catch (Exception e) {
                                ex = e;
                                LOG.error("CodecInput break main loop, failed to re-create codec, unknown exception:\n", e);
                                break;
                            }
                        }
                        try {
                            // With a null surface the codec is configured without one, so decoded
                            // data stays in output buffers.
                            codec.configure(fmt, getSurface(), null, 0);
                            LOG.debug("CodecInput Configure format:{}", fmt);
                            codec.start();
                            outputFormat = codec.getInputFormat();
                            isReady = true;
                            ex = null;
                            break;
                        } catch (Exception e) {
                            ex = e;
                            LOG.error("CodecInput Failed to configure fmt:{} and start the codec\n", fmt, e);
                            try {
                                // stop() can throw if the codec never reached a stoppable state;
                                // the exception is caught so release() still runs and the next
                                // candidate gets a fresh codec.
                                codec.stop();
                            } catch (IllegalStateException ie) {
                                LOG.warn("CodecInput MediaCodec stop exception:\n", ie);
                            }
                            codec.release();
                            codec = null;
                        }
                    }
                    // Reached when all candidates failed or re-creation failed; the last exception
                    // is reported, or a null message if pop() returned no format at all, and the
                    // labelled break ends the whole input loop.
                    if (!isReady) {
                        notifyError(1, 1, ex != null ? ex.toString() : null);
                        break done;
                    }
                }

                /*
                 * start codec output thread
                 */
                outputThread = new Thread(outputRunnable);
                outputThread.setName("CodecOutput");
                // The output thread starts only after the codec has started, so its first dequeue
                // runs against a running codec.
                outputThread.start();

                // Limits trace logging to the first six queued buffers (counter values 0 through
                // 5).
                long input_counter = 0;
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        // A timeout of -1 waits without limit for a free input buffer; the
                        // interrupt flag is checked only between buffers.
                        final int inb = codec.dequeueInputBuffer(-1);
                        if (inb >= 0) {
                            final ByteBuffer in = codec.getInputBuffer(inb);
                            // decodeInput fills the codec buffer and returns its offset, size and
                            // flags; null means no more input.
                            final VideoBufferInfo info = decodeInput(in);

                            if (input_counter <= 5L && info != null) {
                                input_counter++;
                                LOG.trace("CodecInput queueInputBuffer, {}, Time:{}", Integer.toHexString(codec.hashCode()), SystemClock.uptimeMillis());
                            }

                            // Ending with an empty EOS buffer lets the output thread receive EOS
                            // and leave its loop before closeOutput joins it.
                            if (info == null || (info.flags & FLAG_END_OF_STREAM) > 0) {
                                LOG.info("CodecInput Buffer empty and quit");
                                codec.queueInputBuffer(inb, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                break;
                            }
                            // A format change also ends the session with EOS; the outer loop then
                            // reads the new format and builds a new codec for it.
                            if ((info.flags & FLAG_FORMAT_CHANGED) > 0) {
                                LOG.info("CodecInput video stream format changed");
                                codec.queueInputBuffer(inb, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                break;
                            }

                            // The presentation time is always 0. FLAG_CODEC_CONFIG marks codec
                            // config data.
                            codec.queueInputBuffer(inb, info.offset, info.size, 0L, (info.flags & FLAG_CODEC_CONFIG) > 0 ? MediaCodec.BUFFER_FLAG_CODEC_CONFIG : 0);
                        }
                    }
                } catch (Exception e) {
                    LOG.warn("CodecInput Failed to handle input\n", e);
                } finally {
                    // The output thread is joined before stop() and release(), so it never calls
                    // into a released codec; codec is then nulled for the next session.
                    closeOutput();
                    try {
                        codec.stop();
                    } catch (IllegalStateException e) {
                        LOG.warn("CodecInput MediaCodec stop exception:\n", e);
                    }
                    codec.release();
                    codec = null;
                }
                // An error reported during the session stops the loop; otherwise the next format
                // is read.
                if (failed) {
                    LOG.warn("CodecInput onDecode error, break from main loop");
                    break;
                }
            }
            LOG.info("CodecInput-");
        }
    };

    /**
     * Runs for one session; exits on EOS, an unexpected index, an exception or interruption, and
     * always calls notifyOutputReady on the way out.
     */
    private final Runnable outputRunnable = new Runnable() {
        @Override
        public void run() {
            LOG.info("CodecOutput+");
            try {
                long output_counter = 0;
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                while (!Thread.currentThread().isInterrupted()) {
                    // The 1,000,000 µs (one second) timeout returns INFO_TRY_AGAIN_LATER when
                    // idle, so the interrupt check runs at least once a second.
                    final int idx = codec.dequeueOutputBuffer(info, 1_000_000);
                    if (idx >= 0) {
                        if (output_counter <= 5) {
                            output_counter++;
                            LOG.trace("CodecOutput dequeueOutputBuffer:{}, {}, Time:{}", idx, Integer.toHexString(codec.hashCode()), SystemClock.uptimeMillis());
                        }
                        // The EOS buffer carries no frame and is released without rendering.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                            LOG.info("CodecOutput EOS received, exit output loop");
                            codec.releaseOutputBuffer(idx, false);
                            break;
                        }

                        final ByteBuffer out = codec.getOutputBuffer(idx);
                        // Every decoded buffer is dispatched, including ones the frame-rate cap
                        // will not render.
                        dispatchOutput(new VideoBufferInfo(info.flags, info.offset, info.size, info.presentationTimeUs), out);

                        final boolean doRender;
                        final long now = System.nanoTime();
                        // With a 30 fps cap the interval is 33,333,333 ns: a frame 20 ms after the
                        // last rendered one is dropped, and a frame 40 ms after it is rendered and
                        // becomes the new reference time.
                        if (frameIntervalNanos > 0) {
                            if (now - lastFrameTimeNanos < frameIntervalNanos)
                                doRender = false;
                            else {
                                lastFrameTimeNanos = now;
                                doRender = true;
                            }
                        } else {
                            doRender = true;
                        }

                        if (output_counter <= 5) {
                            LOG.trace("CodecOutput releaseOutputBuffer, {}, LastFrameTimeNanos:{}", codec.hashCode(), lastFrameTimeNanos);
                        }
                        // Passing true sends the frame to the configured surface; false just
                        // returns the buffer.
                        codec.releaseOutputBuffer(idx, doRender);

                    } else if (idx == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        // timeout
                        if (DEBUG) LOG.info("CodecOutput No output buffer available");
                    } else if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        try {
                            // The size reported below is this input-format size, not the decoded
                            // output size.
                            final Point isize = getFormatSize(outputFormat);
                            if (DEBUG) LOG.info("INFO_OUTPUT_FORMAT_CHANGED, input size:{} {}", isize, outputFormat);

                            final MediaFormat format = codec.getOutputFormat();
                            final Point osize = getCroppedSize(format);
                            if (DEBUG) LOG.info("INFO_OUTPUT_FORMAT_CHANGED, output size:{} {}", osize, format);
                            // Sizes are compared only for logging; e.g. input 1920×1088 against
                            // output 1920×1080 logs wRatio 1.0 and hRatio 1088/1080 ≈ 1.0074.
                            if (!osize.equals(isize)) {
                                final float widthRatio  = ((float) isize.x)/osize.x;
                                final float heightRatio = ((float) isize.y)/osize.y;

                                LOG.warn("INFO_OUTPUT_FORMAT_CHANGED, input size:{}, output size:{}, wRatio:{}, hRatio:{}", isize, osize, widthRatio, heightRatio);
                            }
                            onFormatChanged(new VideoFormat(isize.x, isize.y, videoFormat.rotate, videoFormat.codec));
                        } catch (IllegalStateException e) {
                            LOG.warn("CodecOutput Failed to get output format\n", e);
                        }
                    } else if (idx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        if (DEBUG) LOG.info("CodecOutput Output buffers changed:");
                    } else {
                        // Any other negative index ends the output loop.
                        LOG.error("CodecOutput Unexpected index:" + idx);
                        break;
                    }
                }
            } catch (IllegalStateException | IllegalArgumentException e) {
                LOG.error("CodecOutput runnable Failed to handle output, exception:\n", e);

                final Thread t = Thread.currentThread();
                // An exception raised after this thread was interrupted is not reported; otherwise
                // it is reported with capability 1, action 4.
                if (!t.isInterrupted()) {
                    notifyError(1, 4, e.toString());
                }
            } catch (Exception e) {
                LOG.error("CodecOutput runnable Failed to handle output, Unexpected exception:\n", e);
            }
            // Called on every exit path, normal or failing.
            notifyOutputReady();
            LOG.info("CodecOutput-");
        }
    };

    /**
     * Interrupts the output thread and waits for it; called by the input thread before the codec
     * is stopped and released.
     */
    private void closeOutput() {
        Thread thread = outputThread;
        if (thread == null) {
            LOG.info("closeOutput closed, thread already halt");
            return;
        } else {
            LOG.info("closeOutput+");
        }

        // The input thread may still carry the interrupt that reset() sent it; it is cleared for
        // the join, so the output thread has ended before the codec goes, and set again after.
        final boolean interrupted = Thread.interrupted();
        try {
            thread.interrupt();
            thread.join();
            // Cleared only after a successful join; if the join is interrupted the field keeps the
            // thread and the interrupt is restored.
            outputThread = null;
        } catch (InterruptedException e) {
            LOG.warn("closeOutput Failed to join output thread\n", e);
            Thread.currentThread().interrupt();
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        LOG.info("closeOutput-");
    }

    /**
     * Return the cropped video size that read from the format.
     */
    @NonNull
    private static Point getCroppedSize(@NonNull MediaFormat format) {
        // Width and height are read without checks, so the format must contain both keys.
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);

        int cropLeft = 0;
        int cropRight = width - 1;
        int cropTop = 0;
        int cropBottom = height - 1;

        // The crop rectangle, when present, gives the visible frame.
        if (format.containsKey(MediaFormat.KEY_CROP_LEFT) &&
                format.containsKey(MediaFormat.KEY_CROP_RIGHT)) {
            cropLeft = format.getInteger(MediaFormat.KEY_CROP_LEFT);
            cropRight = format.getInteger(MediaFormat.KEY_CROP_RIGHT);
        }
        if (format.containsKey(MediaFormat.KEY_CROP_TOP) &&
                format.containsKey(MediaFormat.KEY_CROP_BOTTOM)) {
            cropTop = format.getInteger(MediaFormat.KEY_CROP_TOP);
            cropBottom = format.getInteger(MediaFormat.KEY_CROP_BOTTOM);
        }

        // Crop bounds are inclusive, hence the +1: left 0, right 1919, top 0, bottom 1079 on a
        // 1920×1088 frame gives 1920×1080.
        return new Point(cropRight + 1 - cropLeft, cropBottom + 1 - cropTop);
    }

    /**
     * Return the full video size that read from the format.
     */
    @NonNull
    private static Point getFormatSize(@NonNull MediaFormat format) {
        // No crop is applied here, so this is the full coded size.
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        return new Point(width, height);
    }

    @SuppressWarnings("WeakerAccess")
    public MediaCodecDecoder() {
    }

    @androidx.annotation.CallSuper
    @Override
    public synchronized MediaCodecDecoder reset() {
        // Base state is reset first; the input thread is then interrupted and joined, and its
        // cleanup joins the output thread and releases the codec, so no codec is left once this
        // returns.
        super.reset();
        Thread thread = inputThread;
        if (thread == null) {
            LOG.info("DecoderImplMediaCodec closed, thread already halt");
            return this;
        }
        LOG.info("DecoderImplMediaCodec close+");
        try {
            thread.interrupt();
            // The join happens under the decoder lock, so open() and setSurface() wait until the
            // input thread has ended.
            thread.join();
            inputThread = null;
        } catch (InterruptedException e) {
            LOG.warn("Failed to join input thread\n", e);
            Thread.currentThread().interrupt();
        }
        LOG.info("DecoderImplMediaCodec close-");
        return this;
    }

    @androidx.annotation.CallSuper
    @Override
    public synchronized MediaCodecDecoder open(DecodeMode mode) {
        super.open(mode);
        LOG.info("DecoderImplMediaCodec open+, mode:{}", mode);
        // In surface mode without a surface nothing starts; setSurface() calls open() again once a
        // surface arrives.
        if (DecodeMode.SURFACE.equals(mode) && getSurface() == null) {
            LOG.warn("DecoderImplMediaCodec open-, No surface");
            return this;
        }
        // A thread already running is left as is, so repeated calls start at most one input
        // thread.
        if (inputThread == null) {
            // A new input loop reports its own errors.
            failed = false;
            inputThread = new Thread(inputRunnable);
            inputThread.setName("CodecInput");
            inputThread.start();
        }
        LOG.info("DecoderImplMediaCodec open-");
        return this;
    }

    /**
     * Takes effect at the next codec selection made by the input loop.
     */
    public MediaCodecDecoder setCodecFactory(MediaCodecSelector factory) {
        codecFactory = factory;
        return this;
    }

    /**
     * 60 gives (long)(1/60 × 1e9) = 16,666,666 ns; zero or a negative value turns the cap off.
     */
    public MediaCodecDecoder setMaxFrameRate(int maxFrameRate) {
        if (maxFrameRate > 0)
            frameIntervalNanos = (long) (1.0 / (double) maxFrameRate * 1_000_000_000);
        else
            frameIntervalNanos = 0;
        return this;
    }

    @Override
    protected void notifyError(int capability, int action, String message) {
        LOG.trace("notifyError");
        // Only the first error is forwarded. The flag is set under its own lock, not the decoder's,
        // which reset() holds while it waits for the input thread; the callback runs outside it.
        synchronized (failedLock) {
            if (failed)
                return;
            failed = true;
        }
        // The callback runs outside failedLock and only for the first error.
        super.notifyError(capability, action, message);
    }

    @Override
    public synchronized Decoder setSurface(@Nullable Surface surface) {
        // Setting the same surface object again changes nothing.
        if (getSurface() == surface)
            return this;
        super.setSurface(surface);
        // A non-null surface with a defined mode calls open(), which starts decoding only if no
        // input thread is running.
        if (surface != null && !DecodeMode.UNDEFINED.equals(getMode()))
            open(getMode());
        return this;
    }
}
