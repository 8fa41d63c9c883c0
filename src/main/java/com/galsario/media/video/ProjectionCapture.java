/*
 * Captures the screen through a MediaProjection into a virtual display that renders into whatever
 * surface is set, such as an encoder's input surface. setProjection must come before startCapture,
 * which creates the display at the current size with the current surface. setOutputSurface and
 * resize apply at once to a live display and are otherwise only stored. Each display creation or
 * resize reports the display's actual size and rotation to the listener, on the handler if there
 * is one. stopCapture stops the projection and releases the display, so a new projection must be
 * set before capture can start again.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Display;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(21)
public class ProjectionCapture implements CaptureSource {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * May be null: size reports then run on the calling thread, and null is also passed on to the
     * projection and display calls.
     */
    private final Handler handler;

    private final VirtualDisplay.Callback displayCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
            logger.trace("");
        }

        @Override
        public void onResumed() {
            logger.trace("");
        }

        @Override
        public void onStopped() {
            logger.trace("");
        }
    };

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            logger.debug("Projection stop");
        }
    };

    public interface DisplaySizeListener {
        void onDisplaySizeChanged(int width, int height, int rotation);
    }

    private final int dpi = 240;
    private DisplaySizeListener sizeListener;

    /**
     * Size used by startCapture until resize changes it.
     */
    private int width = 1280;
    private int height = 720;

    public ProjectionCapture() {
        this(null);
    }

    public ProjectionCapture(Handler handler) {
        logger.trace("");
        this.handler = handler;
    }

    /**
     * Reads the size from the display itself rather than from the stored fields, so the listener
     * sees what was actually applied; the listener is read when the runnable runs, not when it is
     * posted.
     */
    private void dispatchDisplaySize(final VirtualDisplay virtualDisplay) {
        final Runnable dispatch = new Runnable() {
            @Override
            public void run() {
                if (sizeListener != null) {
                    final Display display = virtualDisplay.getDisplay();
                    sizeListener.onDisplaySizeChanged(display.getWidth(), display.getHeight(), display.getRotation());
                }
            }
        };
        if (handler != null) {
            handler.post(dispatch);
        } else {
            dispatch.run();
        }
    }

    @Override
    public synchronized void setOutputSurface(Surface surface) {
        logger.trace("");
        this.surface = surface;
        if (virtualDisplay != null) {
            // Passing null detaches the display from the old surface so it stops drawing into it,
            // while the display itself keeps running.
            virtualDisplay.setSurface(this.surface);
            logger.trace("");
        }
    }

    @Override
    public void receiveBuffer(ByteBuffer data) {
        // nothing to do
        logger.trace("");
    }

    public synchronized void resize(int width, int height) {
        logger.trace("");
        if (this.width == width && this.height == height) {
            // nothing changed
            return;
        }
        this.width = width;
        this.height = height;
        // Without a display, the new size is only stored for the next startCapture, and no report
        // is sent.
        if (virtualDisplay != null) {
            logger.debug("Resize the display to {}x{}", width, height);
            virtualDisplay.resize(this.width, this.height, dpi);
            dispatchDisplaySize(virtualDisplay);
        }
    }

    public ProjectionCapture setSizeListener(DisplaySizeListener sizeListener) {
        logger.trace("");
        this.sizeListener = sizeListener;
        return this;
    }

    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private Surface surface;

    public ProjectionCapture setProjection(@NonNull MediaProjection projection) {
        logger.trace("");
        this.projection = projection;
        return this;
    }

    public synchronized boolean startCapture() {
        logger.trace("");
        if (projection == null) {
            logger.warn("no projection");
            return false;
        }
        if (virtualDisplay != null) {
            logger.warn("duplicated display, force override");
        }
        projection.registerCallback(projectionCallback, handler);
        boolean started = false;
        try {
            // The display is created with whatever surface is current, which may be null until
            // setOutputSurface attaches one.
            virtualDisplay = projection.createVirtualDisplay("Examplesoft", width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, displayCallback, handler);
            logger.debug("create virtual display:{}", virtualDisplay);
            started = true;
        } catch (SecurityException ex) {
            logger.warn("failed to create virtual display - {}", ex.getMessage());
        }
        if (virtualDisplay != null) {
            dispatchDisplaySize(virtualDisplay);
        }
        return started;
    }

    public synchronized void stopCapture() {
        logger.trace("");
        try {
            if (projection != null) {
                projection.unregisterCallback(projectionCallback);
                // projection is cleared, so startCapture returns false until setProjection is
                // called again.
                projection.stop();
                projection = null;
            }
        } catch (Exception e) {
            logger.warn("Failed to stop MediaProjection - {}", e.getMessage());
        }
        if (virtualDisplay != null) {
            logger.trace("");
            // The surface is detached before release so the display stops drawing into it first.
            virtualDisplay.setSurface(null);
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }
}
