/*
 * Keeps the shared layout state for a video output view and turns changes into calls on a
 * subclass's applyTransform. Viewport size and rotation arrive through setViewport, the output
 * size through setVideoSize, and scale and offsets through an observer registered on the
 * VideoSource. Each of these paths ends in scheduleLayout, which may skip the work through a
 * FrameChangeFilter and otherwise runs the transform on the handler's thread. When a source is
 * set, size changes are also pushed to it and reported to a ViewStatusListener, while surface
 * lifetime events go to a SurfaceListener.
 */
package com.galsario.media.video;

import display.VideoLayout;
import display.VideoSource;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VideoViewport {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");
    private final Handler handler;

    /**
     * Registered on the source by setSource. It casts the notifying Observable to VideoLayout, so
     * only a VideoLayout can notify it. Scale and offsets stay at zero until the first
     * notification.
     */
    private final Observer sourceObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            final VideoLayout layout  = (VideoLayout)o;
            offsetX = layout.getOffsetX();
            offsetY = layout.getOffsetY();
            scale = layout.getScale();
            scheduleLayout();
        }
    };


    /**
     * 用于通知session view大小或狀態改變
     */
    public interface ViewStatusListener {
        void onViewportChanged(int viewWidth, int viewHeight, int vWidth, int vHeight, int newVw, int newVh);
        void onVideoSizeChanged(int oldVideoWidth, int oldVideoHeight, int newVideoWidth, int newVideoHeight, float scale, int offsetX, int offsetY, int vWidth, int vHeight);
    }

    public interface SurfaceListener {
        void onSurfaceCreated(Surface surface);
        void onSurfaceDestroyed(Surface surface);
    }

    public interface FrameChangeFilter {
        boolean isSameLayout(int videoWidth,
                             int videoHeight,
                             int viewWidth,
                             int viewHeight,
                             int rotation,
                             float scale,
                             float transX,
                             float transY);
    }

    private FrameChangeFilter frameFilter;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so that thread must
     * have a Looper, and layouts later run on it.
     */
    protected VideoViewport() {
        handler = new Handler();
    }

    private VideoSource source;
    private Surface surface;
    private ViewStatusListener viewStatusListener;
    private SurfaceListener surfaceListener;
    private int videoWidth;
    private int videoHeight;
    private int viewWidth;
    private int viewHeight;
    private int rotation;
    private int rotatedViewWidth;
    private int rotatedViewHeight;
    private float scale;
    private int offsetX;
    private int offsetY;
    private void scheduleLayout() {
        // The filter sees the rotated view size, while applyTransform gets the unrotated one. A
        // true result drops this layout entirely, and nothing is posted.
        boolean skipLayout = null != frameFilter && frameFilter.isSameLayout(videoWidth, videoHeight, rotatedViewWidth, rotatedViewHeight, rotation, getScale(), getOffsetX(), getOffsetY());
        if (skipLayout) {
            logger.trace("skip layout");
            return;
        }

        final Runnable layout = new Runnable() {
            @Override
            public void run() {
                // Arguments go in declared order, video size first and then the unrotated view
                // size. The subclasses call their first pair view size, so there it holds what
                // setVideoSize stored.
                applyTransform(videoWidth, videoHeight, viewWidth, viewHeight, rotation);
            }
        };
        final Looper myLoop = Looper.myLooper();
        // On the handler's thread the layout runs at once. From any other thread, such as one the
        // source notifies on, it is posted, and it reads the fields only when it runs.
        if (handler.getLooper() == myLoop) {
            layout.run();
        } else {
            handler.post(layout);
        }
    }

    protected abstract void applyTransform(int videoWidth, int videoHeight, int viewWidth, int viewHeight, int rotation);

    protected final int getOffsetX() {
        return offsetX;
    }

    protected final int getOffsetY() {
        return offsetY;
    }

    protected final float getScale() {
        return scale;
    }

    public void setViewport(int width, int height, int nextRotation) {
        if (viewWidth == width && viewHeight == height && rotation == nextRotation) {
            return;
        }

        logger.trace("width:{} height:{} rotation:{}", width, height, nextRotation);
        this.viewWidth = width;
        this.viewHeight = height;
        this.rotation = nextRotation;
        final int oldRotatedWidth = rotatedViewWidth;
        final int oldRotatedHeight = rotatedViewHeight;

        int angle = nextRotation;
        while (angle < 0) {
            angle += 360;
        }
        angle %= 360;

        // A quarter turn swaps the sides: setViewport(1920, 1080, -90) normalizes -90 to 270 and
        // stores a rotated size of 1080x1920, which is the size the source, the listener and the
        // filter see.
        if (90 == angle || 270 == angle) {
            rotatedViewWidth = height;
            rotatedViewHeight = width;
        } else {
            rotatedViewWidth = width;
            rotatedViewHeight = height;
        }

        final VideoSource source = this.source;
        // Without a source, the new size is stored and laid out but neither pushed to the source
        // nor reported.
        if (null != source) {

            source.setFrameSize(rotatedViewWidth, rotatedViewHeight);
            source.setSurfaceSize(videoWidth, videoHeight);

            if (null != viewStatusListener) {
                viewStatusListener.onViewportChanged(oldRotatedWidth, oldRotatedHeight, rotatedViewWidth, rotatedViewHeight, videoWidth, videoHeight);
            } else {
                logger.warn("OnSessionViewStatusChangeListener null Exception");
            }

        }
        scheduleLayout();
    }

    public final void setVideoSize(final int newVw, final int newVh) {
        logger.trace("newVw:{} newVh:{}", newVw, newVh);

        // An unchanged size returns before any source update or layout, so repeated surface
        // callbacks with the same size do nothing.
        if (videoWidth == newVw && videoHeight == newVh) {
            return;
        }

        final int oldVw = videoWidth;
        final int oldVh = videoHeight;
        videoWidth = newVw;
        videoHeight = newVh;

        if (null != source) {
            // These values are read from the source's current layout only for the listener. The
            // scale and offsets used for layout change only through the observer.
            VideoLayout layout = source.getLayout();
            final float scale = layout.getScale();
            final int offsetX = layout.getOffsetX();
            final int offsetY = layout.getOffsetY();

            source.setSurfaceSize(videoWidth, videoHeight);
            source.setFrameSize(rotatedViewWidth, rotatedViewHeight);

            if (null != viewStatusListener) {
                viewStatusListener.onVideoSizeChanged(oldVw, oldVh, newVw, newVh, scale, offsetX, offsetY, rotatedViewWidth, rotatedViewHeight);
            } else {
                logger.warn("OnSessionViewStatusChangeListener null Exception");
            }
        }
        scheduleLayout();
    }

    protected final void attachSurface(final Surface surface) {
        this.surface = surface;
        if (null != surfaceListener) {
            surfaceListener.onSurfaceCreated(surface);
        }
    }

    protected final void detachSurface(final Surface surface) {
        // Clears the stored surface whatever surface is passed, and still reports the passed one
        // to the listener.
        this.surface = null;
        if (null != surfaceListener) {
            surfaceListener.onSurfaceDestroyed(surface);
        }
    }

    public final VideoViewport setSurfaceListener(SurfaceListener listener) {
        this.surfaceListener = listener;
        // A listener set after a surface exists is told about it at once, so it need not be
        // registered before attachSurface runs.
        if (null != listener && null != surface) {
            listener.onSurfaceCreated(surface);
        }
        return this;
    }

    public final void setFrameFilter(FrameChangeFilter frameFilter) {
        this.frameFilter = frameFilter;
    }

    public void setViewStatusListener(ViewStatusListener lis) {
        this.viewStatusListener = lis;
    }

    public final VideoViewport setSource(VideoSource source) {
        this.source = source;
        // Each call registers the observer on the given source, and a null source throws
        // NullPointerException here.
        source.addLayoutObserver(sourceObserver);
        return this;
    }

}
