/*
 * Paints solid-colour frames onto a Surface, using either a random colour per frame or a fixed
 * one. start() creates a single-thread scheduled executor. That executor runs the shared draw task
 * periodically once an interval and a surface are both set, and once for each drawOnce() call. The
 * surface callbacks store or clear the target, and the task reads it on every run, so after the
 * surface is destroyed each run logs a warning and returns. The setters only store values and
 * return this for chaining.
 */
package com.galsario.media.video;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.ColorInt;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ColorFillRenderer implements VideoSurfaceLifecycle {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    private final Random random = new SecureRandom();
    private Surface surface;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> drawing;
    /**
     * Zero or negative keeps periodic drawing off; the value is read only when a schedule starts,
     * in start() or onSurfaceCreated().
     */
    private long frameIntervalMs = 0;
    private boolean showText;
    /**
     * Zero means a random colour is picked for each draw, so 0 itself cannot serve as a fixed
     * colour.
     */
    private int fixedColor = 0;

    /**
     * Runs on the executor thread, for both periodic and one-off draws.
     */
    private final Runnable drawTask = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            logger.trace("");
            if (surface == null) {
                logger.warn("no surface");
                return;
            }
            final int color;
            if (fixedColor != 0) {
                color = fixedColor;
            } else {
                color = random.nextInt();
            }
            // Only the low 24 bits are used, so alpha is ignored; e.g. 0xFF336699 gives r=0x33,
            // g=0x66, b=0x99.
            final int r = (0xFF0000 & color) >> 16;
            final int g = (0xFF00 & color) >> 8;
            final int b = 0xFF & color;

            logger.trace(String.format(Locale.US, "%02X%02X%02X", r, g, b));

            Canvas canvas = null;
            // The hardware canvas needs API 23 (M); if it is unavailable or locking it throws
            // IllegalStateException, canvas stays null and the software lock below is used.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    canvas = surface.lockHardwareCanvas();
                }
            } catch (IllegalStateException ignored) {
            }
            try {
                if (canvas == null) {
                    canvas = surface.lockCanvas(null);
                }
                canvas.drawRGB(r, g, b);
                if (showText) {
                    Paint paint = new Paint();
                    // Text colour is the RGB inverse of the fill, e.g. fill 0x336699 gives text
                    // 0xCC9966, so it contrasts with the background.
                    paint.setARGB(255, 255 - r, 255 - g, 255 - b);
                    paint.setTextSize(20);
                    // The text origin is random, with x in 10..width-11 and y in 20..height-11;
                    // Random.nextInt needs a positive bound, so the canvas must be wider than 20
                    // and taller than 30 pixels.
                    canvas.drawText(
                            String.format(Locale.US, "#%02X%02X%02X", r, g, b),
                            random.nextInt(canvas.getWidth() - 20) + 10,
                            random.nextInt(canvas.getHeight() - 30) + 20, paint);
                }
                surface.unlockCanvasAndPost(canvas);
            } catch (IllegalStateException e) {
                logger.warn("Failed to draw - {}", e.getMessage());
            }
        }
    };

    public ColorFillRenderer() {
        logger.trace("");
    }

    /**
     * Starts repeated drawing once an executor, a positive interval and a surface are all present.
     */
    private void scheduleDrawing() {
        if (executor == null || frameIntervalMs <= 0 || surface == null) {
            return;
        }
        // The delay counts from the end of each draw, so slow draws stretch the period instead of
        // piling up.
        // A schedule already running is replaced, so one periodic draw runs at a time.
        if (drawing != null) {
            // cancel(false) lets a draw already in progress finish instead of interrupting it.
            drawing.cancel(false);
        }
        drawing = executor.scheduleWithFixedDelay(drawTask, 0, frameIntervalMs, TimeUnit.MILLISECONDS);
    }

    // VideoSurfaceLifecycle

    @Override
    public void onSurfaceCreated(Surface surface) {
        logger.trace("");
        // Either this or start() may come last; whichever supplies the final missing piece starts
        // the schedule.
        this.surface = surface;
        scheduleDrawing();
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        logger.trace("");
        // Any running schedule keeps firing; each run finds no surface and returns early until a
        // new surface arrives and reschedules.
        this.surface = null;
    }

    @Override
    protected void finalize() throws Throwable {
        // Shuts the executor down if the renderer is collected while still started.
        super.finalize();
        logger.trace("");
        if (executor != null) {
            stop();
        }
    }

    public ColorFillRenderer drawOnce() {
        logger.trace("");
        if (executor != null) {
            // Queued on the same single thread as any periodic draw, so draws never overlap.
            executor.execute(drawTask);
        } else {
            // Without a started executor the request is dropped.
            logger.trace("");
        }
        return this;
    }

    public ColorFillRenderer setFixedColor(@ColorInt int color) {
        logger.trace(Integer.toHexString(color));
        fixedColor = color;
        return this;
    }

    public ColorFillRenderer setFrameIntervalMs(long interval) {
        logger.trace("");
        frameIntervalMs = interval;
        return this;
    }

    public ColorFillRenderer setShowText(boolean showText) {
        logger.trace("");
        this.showText = showText;
        return this;
    }

    @Override
    public void start() {
        logger.trace("");
        if (executor != null) {
            logger.trace("");
            return;
        }

        // Created here so that start() after stop() gets a fresh executor; a second start() while
        // running returns early above.
        executor = Executors.newSingleThreadScheduledExecutor();
        scheduleDrawing();
    }

    @Override
    public void stop() {
        logger.trace("");
        if (executor == null) {
            logger.trace("");
            return;
        }

        // shutdown() lets a running draw finish, and by the executor's default policy the periodic
        // draw does not run again; clearing the field lets start() create a new executor.
        executor.shutdown();
        executor = null;
    }
}
