/*
 * Feeds a video source into a VideoEncoder on one handler looper, taking the encode size and
 * rotation from display callbacks and the settings. Public lifecycle calls post work to the
 * handler. start begins display watching and the source, and startEncoder then negotiates a size
 * with the source and configures the encoder. pause and resume stop and restart only the encoder
 * path, while stop drops pending posts and releases everything. A positive frame rate puts a
 * GlRenderer, paced by a FrameThrottle, between source and encoder; otherwise the source writes to
 * the encoder surface directly. The state field gates each step, and SizeTracker decides between
 * an encoder restart and a rotation update.
 */
package com.galsario.m360.video;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.galsario.media.video.AspectFitter;
import com.galsario.media.video.CodecFactory;
import com.galsario.media.video.DefaultH264CodecFactory;
import com.galsario.media.video.DisplayWatcher;
import com.galsario.media.video.GlRenderer;
import com.galsario.media.video.FrameBacklogTracker;
import com.galsario.media.video.OmxH264CodecFactory;
import com.galsario.media.video.OrientationUtil;
import com.galsario.media.video.VideoEncoder;
import com.galsario.media.video.VideoSourceBase;
import com.galsario.media.video.VideoSurfaceLifecycle;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the display watcher's listener from construction on, and as the backlog tracker's
 * listener from startEncoder on; several setters write fields directly on the caller's thread.
 */
public class VideoPipeline implements VideoController, FrameBacklogTracker.BacklogListener, DisplayWatcher.DisplayChangeListener {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    private final VideoEncoder encoder;
    private FrameBacklogTracker backlogTracker;
    private Surface surface;
    private GlRenderer renderer;
    private FrameThrottle throttle;

    private VideoSourceBase videoSource;
    private final DisplayWatcher displayMonitor;
    private final Handler handler;
    private VideoEncoder.FrameListener listener;

    private VideoEncoder.QualityLevel quality = VideoEncoder.QualityLevel.HIGH;
    /**
     * Set by setDisplaySize; together with maxSize it caps preferSize and getEncodeSize on each
     * axis.
     */
    private Point videoSize = new Point(1280, 720);
    /**
     * setMaxSize rejects a point with a zero coordinate and keeps the previous bound.
     */
    private Point maxSize = new Point(1280, 720);
    private Point codecSize;
    /**
     * Captured when the source starts, so later size setters reach the encoder only after the next
     * startVideoSource.
     */
    private Point preferSize;
    private AspectFitter sizeCalculator;

    private State state = State.IDLE;
    /**
     * Raw size from onDisplaySize, replaced by SizeTracker's normalized size when resizeEncoder
     * runs.
     */
    private final Point displaySize = new Point();
    /**
     * The size requested from the source in startEncoder: the display size, or getEncodeSize when
     * no frame rate is set.
     */
    private final Point targetSize = new Point();
    private final SizeTracker sizeTracker = new SizeTracker();
    /**
     * -1 until the first display callback; computeRotation takes it as the screen rotation.
     */
    private int orientation = -1;
    /**
     * Zero or below selects direct source-to-encoder mode, with no renderer or throttle.
     */
    private int frameRate = -1;

    public VideoPipeline(Context context, Looper looper) {
        logger.trace("");
        handler = new Handler(looper);
        displayMonitor = new DisplayWatcher(context);
        displayMonitor.setListener(this);
        sizeCalculator = new AspectFitter();
        // encoder
        encoder = new VideoEncoder();
        encoder.setQuality(this.quality);
        // Queries the codec now, so sizeCalculator has the codec's limits before the first start.
        setCodecType(CodecFactory.CodecType.HW);
    }

    /**
     * Receives backlog counts from the tracker created in startEncoder and does nothing with them.
     */
    @Override
    public void onBacklogChanged(FrameBacklogTracker backlogTracker, int count) {
    }

    @Override
    public void onDisplaySize(int displayId, int width, int height, int orientation) {
        logger.trace("size {} {} orientation {}", width, height, orientation);

        // Only a warning: the update still runs on whichever thread called.
        if (Looper.myLooper() != handler.getLooper()) {
            logger.warn("Not run in the correct looper");
        }

        displaySize.set(width, height);
        this.orientation = orientation;
        // See SizeTracker.update: MODE_LANDSCAPE here means restart, MODE_PORTRAIT means rotation
        // only, and MODE_NONE does nothing.
        switch (sizeTracker.update(width, height, orientation)) {
            case SizeTracker.MODE_LANDSCAPE:
                logger.trace("");
                // The tracker's size may have width and height swapped relative to the values just
                // stored.
                resizeEncoder(
                        sizeTracker.width,
                        sizeTracker.height,
                        sizeTracker.orientation,
                        sizeTracker.mode);
                break;
            case SizeTracker.MODE_PORTRAIT:
                logger.trace("");
                // In direct mode, or before a start, there is no renderer, and the rotation is
                // only kept for the next start.
                if (renderer != null) {
                    // Negotiates again to learn the source's rotation; a null result gives
                    // rotation 0.
                    VideoSourceBase.Resolution resolution =
                            videoSource.negotiateSize(width, height);
                    renderer.setRotation(computeRotation(orientation, resolution));
                }
                break;
        }
    }

    /**
     * Records size and rotation for the next start; only a running encoder is stopped and started
     * again at once.
     */
    private void resizeEncoder(int width, int height, int orientation, int mode) {
        logger.trace("size {} {} {} mode {}", width, height, orientation, mode);

        displaySize.set(width, height);
        this.orientation = orientation;
        if (state != State.ENCODER_STARTED) {
            logger.trace("");
            return;
        }
        stopEncoder();
        startEncoder();
    }

    /**
     * Requires state VIDEO_SOURCE_READY or ENCODER_STOPPED, so a running encoder has to be stopped
     * first.
     */
    private void startEncoder() {
        logger.trace("");
        if (videoSource == null) {
            logger.warn("No videoSource");
            return;
        }

        switch (state) {
            case VIDEO_SOURCE_READY:
            case ENCODER_STOPPED:
                break;
            default:
                logger.warn("not in paused state");
                return;
        }

        // display rotation
        targetSize.set(displaySize.x, displaySize.y);

        //If frame rate not yet set, default to encoding size
        if (frameRate <= 0) {
            // With no frame rate, the source is asked for the capped encode size instead of the
            // display size.
            Point size = getEncodeSize();
            targetSize.set(size.x, size.y);
        }

        // Get video info now
        VideoSourceBase.Resolution negotiatedSize = videoSource.negotiateSize(targetSize.x, targetSize.y);
        // Returning here leaves the state unchanged, so a later resume can try again.
        if (negotiatedSize == null) {
            logger.error("video info should not be null");
            return;
        }

        if (frameRate <= 0) {
            // Frame rate unknown: no throttling, the video source feeds the encoder surface directly
            throttle = null;
            // With renderer null, onDisplaySize skips rotation updates in this mode.
            renderer = null;
            encoder.setSurfaceListener(videoSource);
        } else {
            // Render the video source into the encoder surface at the given frame rate
            throttle = new FrameThrottle(frameRate);
            // The renderer's input surface goes to the source, so the source draws into the
            // renderer; the source's surface is cleared when that surface is destroyed.
            renderer = new GlRenderer(new VideoSurfaceLifecycle.NoOpSurfaceLifecycle() {
                @Override
                public void onSurfaceCreated(Surface surface) {
                    videoSource.setSurface(surface);
                }

                @Override
                public void onSurfaceDestroyed(Surface surface) {
                    videoSource.setSurface(null);
                }
            });
            // renderer
            renderer.setSize(negotiatedSize.width, negotiatedSize.height);
            renderer.setRotation(computeRotation(orientation, negotiatedSize));
            renderer.start();
            // A non-null surface becomes the renderer's output, paced by the throttle. On null,
            // the stored surface is handed to onSurfaceDestroyed and the renderer flushed before
            // the field is cleared, because those calls need the old surface.
            encoder.setSurfaceListener(new VideoEncoder.SurfaceListener() {
                @Override
                public void onSurfaceChanged(Surface encoderSurface) {
                    if (encoderSurface != null) {
                        surface = encoderSurface;
                        renderer.attachOutputListener(surface, throttle);
                    } else {
                        renderer.onSurfaceDestroyed(surface);
                        renderer.flush();
                        surface = null;
                    }
                }
            });
        }

        // encoder
        codecSize = sizeCalculator.fit(displaySize, preferSize);
        // preferSize here is the one captured at source start, including when resume follows a
        // pause.
        logger.debug("display:{} prefer:{} codec:{}", displaySize, preferSize, codecSize);

        // Created once per start and then reused; stop() drops it, so the listener of a later
        // start() gets its own.
        if (backlogTracker == null) {
            backlogTracker = new FrameBacklogTracker(listener);
            backlogTracker.setListener(this);
        }
        backlogTracker.reset();
        // Encoder frames pass through the tracker, which was built with the caller's listener.
        encoder.setFrameListener(backlogTracker);

        // After any exception the state is ENCODER_STOPPED; resize and frame-rate changes restart
        // only a started encoder, but resume can retry from here.
        try {
            encoder.configure(codecSize.x, codecSize.y, frameRate);
            state = State.ENCODER_STARTED;
        } catch (Exception e) {
            logger.warn("Failed to start encoder\n", e);
            state = State.ENCODER_STOPPED;
        }
    }

    /**
     * Subtracts the source's rotation from the screen rotation in degrees and wraps negatives by
     * adding 360. For example, toDegrees giving 90 with a source rotation of 270 gives -180, then
     * 180. A null info or a rotation of -1 gives 0.
     */
    private int computeRotation(int screenRotation, VideoSourceBase.Resolution info) {
        int rotation = 0;

        if (info != null && info.rotation != -1) {
            int screenDegree = OrientationUtil.toDegrees(screenRotation);

            rotation = screenDegree - info.rotation;
            if (rotation < 0) {
                rotation += 360;
            }
        }
        return rotation;
    }

    /**
     * The throttle and renderer are stopped whatever the state. The encoder is released only if
     * it was started, so calling this twice is harmless.
     */
    private void stopEncoder() {
        logger.trace("");

        // The throttle's scheduler thread is shut down here; the field holds the cancelled
        // throttle until the next start replaces it.
        if (throttle != null) {
            throttle.cancel();
        }
        if (renderer != null) {
            renderer.stop();
        }
        // Moving to ENCODER_STOPPED is what lets a later startEncoder pass its state check.
        if (state == State.ENCODER_STARTED) {
            encoder.release();
            backlogTracker.reset();
            state = State.ENCODER_STOPPED;
        }
        logger.trace("");
    }

    /**
     * The lock covers only the post. stopEncoder runs after work already queued, the source keeps
     * running, and resume restarts the encoder.
     */
    @Override
    public synchronized void pause() {
        logger.trace("");
        handler.post(this::stopEncoder);
    }

    /**
     * The Point is kept by reference, so later edits by the caller show through; it is read at the
     * next source start and in getEncodeSize.
     */
    @Override
    public void setMaxSize(Point maxSize) {
        logger.trace("");
        if (maxSize.x == 0 || maxSize.y == 0) {
            logger.warn("Invalid resolution!");
        } else {
            this.maxSize = maxSize;
        }
    }

    /**
     * Must be set before start's posted work runs, and releaseVideoSource clears it, so each start
     * after a release needs it set again.
     */
    @Override
    public void setVideoSource(VideoSourceBase source) {
        logger.trace("");
        videoSource = source;
    }

    /**
     * The listener reaches the encoder only through a new backlog tracker. The posted task starts
     * the source, which then starts the encoder.
     */
    @Override
    public synchronized void start(VideoEncoder.FrameListener frameListener) {
        logger.trace("");
        listener = frameListener;
        handler.post(() -> {
            displayMonitor.startWatching(handler);
            startVideoSource();
        });
    }

    /**
     * Sets videoSize, not displaySize, which only display callbacks change.
     */
    @Override
    public void setDisplaySize(Point size) {
        logger.trace("");
        videoSize = size;
    }

    /**
     * startEncoder ignores the post, with a warning, unless the state is VIDEO_SOURCE_READY or
     * ENCODER_STOPPED.
     */
    @Override
    public synchronized void resume() {
        logger.trace("");
        handler.post(this::startEncoder);
    }

    private void startVideoSource() {
        logger.trace("");
        // When not idle, the previous run is released first, and that release also sets
        // videoSource to null.
        if (state != State.IDLE) {
            releaseVideoSource();
        }
        if (videoSource == null) {
            logger.warn("No videoSource");
            return;
        }
        // On failure the state stays IDLE and no encoder is started.
        if (!videoSource.start()) {
            logger.warn("Failed to start videoSource");
            return;
        }
        state = State.VIDEO_SOURCE_READY;

        // For example, videoSize 1920x1080 with maxSize 1280x720 gives 1280x720, and 640x480 with
        // the same bound gives 640x480.
        preferSize = new Point(
                Math.min(videoSize.x, maxSize.x),
                Math.min(videoSize.y, maxSize.y));

        startEncoder();
    }

    /**
     * Runs on the caller's thread. Pending posts are dropped first, so a queued start or restart
     * cannot run after the release.
     */
    @Override
    public synchronized void stop() {
        logger.trace("");
        handler.removeCallbacksAndMessages(null);
        releaseVideoSource();
        displayMonitor.stopWatching();
        listener = null;
        backlogTracker = null;
    }

    /**
     * Stops the encoder path first, then the source; the state ends IDLE whatever it was.
     */
    private void releaseVideoSource() {
        logger.trace("");
        stopEncoder();
        if (videoSource != null) {
            videoSource.stop();
            videoSource = null;
        }
        state = State.IDLE;
        logger.trace("");
    }

    /**
     * Caps videoSize by maxSize on each axis, then lets sizeCalculator choose the result from that
     * size and displaySize.
     */
    @Override
    public synchronized Point getEncodeSize() {
        Point size = new Point(
                Math.min(videoSize.x, maxSize.x),
                Math.min(videoSize.y, maxSize.y));
        return sizeCalculator.selectFromList(displaySize, size);
    }

    /**
     * A positive bitrate, in bits per second, replaces the one the quality picks.
     */
    @Override
    public void setBitrate(final int bitrate) {
        // Zero or a negative value is ignored and the previous rate control stays; the lambda
        // returns the same bitrate for every width and height.
        if (bitrate > 0) {
            encoder.setRateControl((width, height) -> bitrate);
        }
    }

    /**
     * 0 maps to HIGH and any other value to LOW; a running encoder is not restarted.
     */
    @Override
    public void setQuality(int quality) {
        logger.trace("");
        VideoEncoder.QualityLevel level;
        if (quality == 0) {
            level = VideoEncoder.QualityLevel.HIGH;
        } else {
            level = VideoEncoder.QualityLevel.LOW;
        }
        this.quality = level;

        if (encoder != null) {
            encoder.setQuality(level);
        }
    }

    /**
     * HW selects DefaultH264CodecFactory and any other value, null included, OmxH264CodecFactory.
     * A codec is created to configure sizeCalculator for video/avc; if that throws, the old sizes
     * stay but the encoder still gets the new factory.
     */
    @Override
    public void setCodecType(CodecFactory.CodecType type) {
        logger.trace("");
        CodecFactory codecFactory;
        if (CodecFactory.CodecType.HW == type) {
            codecFactory = new DefaultH264CodecFactory();
        } else {
            codecFactory = new OmxH264CodecFactory();
        }

        Point allowed = new Point();
        try {
            sizeCalculator.configure(
                    CodecUtils.CodecSelector.select(codecFactory.create(), "video/avc", allowed), allowed);
        } catch (IOException | IllegalArgumentException e) {
            logger.error("Failed to create codec\n", e);
        }

        encoder.setCodecProvider(codecFactory);
    }

    /**
     * Only a changed value does anything; otherwise the next start picks the rate up.
     */
    @Override
    public synchronized void setFrameRate(final int newFrameRate) {
        logger.trace("");
        if (frameRate != newFrameRate) {
            this.frameRate = newFrameRate;
            // While running, a restart is posted so the new rate chooses between direct and
            // rendered mode.
            if (state == State.ENCODER_STARTED) {
              handler.post(() -> {
                  stopEncoder();
                  startEncoder();
              });
            }
        }
    }

    /**
     * On the handler, the configuration orientation becomes the tracker's mode, and the encoder is
     * resized only when the mode changes and a size is known.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        final int newOrientation = newConfig.orientation;
        logger.trace("orientation: {}", newOrientation);
        handler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("");
                if (sizeTracker.changeOrientation(newConfig.orientation)) {
                    resizeEncoder(
                            sizeTracker.width,
                            sizeTracker.height,
                            sizeTracker.orientation,
                            sizeTracker.mode);
                }
            }
        });
    }

    /**
     * Keeps the last display size normalized to portrait or landscape, plus the last display
     * rotation, and reports whether a change needs a resize.
     */
    private static final class SizeTracker {
        /**
         * These values equal Configuration.ORIENTATION_UNDEFINED, ORIENTATION_PORTRAIT and
         * ORIENTATION_LANDSCAPE, so changeOrientation stores a configuration orientation as a
         * mode.
         */
        public static final int MODE_NONE = 0;
        public static final int MODE_PORTRAIT = 1;
        public static final int MODE_LANDSCAPE = 2;

        /**
         * -1 until the first update; changeOrientation treats a non-positive size as unknown.
         */
        int width = -1;
        int height = -1;
        /**
         * Holds the display rotation and is only compared for change.
         */
        int orientation = Configuration.ORIENTATION_UNDEFINED;

        int mode = MODE_NONE;

        // Swaps width and height to match the mode; picks a mode from the size when none is set.
        private boolean normalizeSize() {
            // For example, in MODE_LANDSCAPE 720x1280 becomes 1280x720 and returns true. In
            // MODE_NONE, 1080x1080 picks portrait, since equal sides count as portrait. Any other
            // mode leaves the size alone.
            switch (mode) {
                case MODE_NONE:
                    mode = width <= height
                            ? MODE_PORTRAIT
                            : MODE_LANDSCAPE;
                    // Choosing the first mode counts as a change, so an update made before any
                    // mode is set reports a resize.
                    return true;
                case MODE_PORTRAIT:
                    if (width > height) {
                        int oldWidth = width;
                        width = height;
                        height = oldWidth;
                        return true;
                    }
                    return false;
                case MODE_LANDSCAPE:
                    if (width < height) {
                        int oldWidth = width;
                        width = height;
                        height = oldWidth;
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        /**
         * Returns MODE_LANDSCAPE when normalizeSize changed something, MODE_PORTRAIT when only the
         * rotation differs, and MODE_NONE otherwise. In MODE_PORTRAIT, update(1920, 1080, r) swaps
         * to 1080x1920 and returns MODE_LANDSCAPE even when r is unchanged.
         */
        public int update(int newWidth, int newHeight, int newOrientation) {
            width = newWidth;
            height = newHeight;

            boolean changed = false;
            if (orientation != newOrientation) {
                orientation = newOrientation;
                changed = true;
            }

            if (normalizeSize()) {
                return MODE_LANDSCAPE;
            } else if (changed) {
                return MODE_PORTRAIT;
            }
            return MODE_NONE;
        }

        /**
         * Stores the mode even without a size, so a later update normalizes against it.
         */
        public boolean changeOrientation(final int newOrientation) {
            if (mode != newOrientation) {
                mode = newOrientation;
                // skip handling if size tracker doesn't have a valid size
                if (width > 0 && height > 0) {
                    normalizeSize();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * A scheduler thread sets frameReady every 1000/rate ms and shouldDraw consumes it, allowing
     * one draw per tick; rate 30 gives 33 ms, about 30.3 frames a second. It is an inner class so
     * that onFrameDrawn can reach the pipeline's backlogTracker.
     */
    class FrameThrottle implements GlRenderer.FrameCallback, Runnable {
        private final ScheduledExecutorService executor;
        private final ScheduledFuture future;
        private boolean frameReady;

        public FrameThrottle(int rate) {
            // A non-positive rate falls back to a 1000 ms interval.
            int interval = rate > 0 ? (1000 / rate) : 1000;
            // Starts true, so the first frame draws without waiting for a tick.
            frameReady = true;
            executor = Executors.newSingleThreadScheduledExecutor();
            future = executor.scheduleWithFixedDelay(
                    this, 0, interval, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onFrameDrawn() {
            // Counts each drawn frame as queued on the tracker set up in startEncoder.
            backlogTracker.onFrameQueued();
        }

        @Override
        synchronized public boolean shouldDraw() {
            if (frameReady) {
                frameReady = false;
                return true;
            }
            return false;
        }

        /**
         * cancel(false) lets a tick already running finish, and shutdown then ends the scheduler
         * thread.
         */
        public void cancel() {
            future.cancel(false);
            executor.shutdown();
        }

        @Override
        synchronized public void run() {
            frameReady = true;
        }
    }


    /**
     * IDLE until the source starts and VIDEO_SOURCE_READY until the first configure. It then moves
     * between ENCODER_STARTED and ENCODER_STOPPED, and releaseVideoSource returns it to IDLE.
     */
    private enum State {
        IDLE,
        VIDEO_SOURCE_READY,
        ENCODER_STARTED,
        ENCODER_STOPPED
    }

}
