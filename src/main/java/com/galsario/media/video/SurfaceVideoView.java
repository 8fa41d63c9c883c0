/*
 * Drives a SurfaceView for video output. The SurfaceHolder callbacks pass the holder's surface and
 * size into the shared VideoViewport state. applyTransform turns the base class's scale and
 * offsets into the view's translation and scale, and ignores rotation.
 */
package com.galsario.media.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceVideoView extends VideoViewport implements SurfaceHolder.Callback {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");
    private final SurfaceView surfaceView;

    public SurfaceVideoView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        this.surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void applyTransform(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotation) {
        if (viewWidth == 0 || viewHeight == 0) {
            logger.debug("view:{} x {} invalid", viewWidth, viewHeight);
            return;
        }

        if (videoWidth == 0 || videoHeight == 0) {
            logger.debug("video:{} x {} invalid", videoWidth, videoHeight);
            return;
        }
        logger.trace("v:{}x{} scale:{}, transX:{} transY:{}", videoWidth, videoHeight, getScale(), getOffsetX(), getOffsetY());

        // The base class passes its fields in a fixed order, so here the first pair holds the size
        // stored by setVideoSize, which is the surface size from surfaceChanged, and the second
        // pair holds the size stored by setViewport. With scale 1, a 540-wide viewport and a
        // 1080-wide surface, scaleX is 1 * 540 / 1080 = 0.5, anchored at the top-left pivot.
        final float scaleX = getScale() * videoWidth / (float) viewWidth;
        final float scaleY = getScale() * videoHeight / (float) viewHeight;

        surfaceView.setTranslationX(getOffsetX());
        surfaceView.setTranslationY(getOffsetY());

        surfaceView.setPivotX(0);
        surfaceView.setPivotY(0);

        surfaceView.setScaleX(scaleX);
        surfaceView.setScaleY(scaleY);

        surfaceView.invalidate();

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        attachSurface(surfaceHolder.getSurface());
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        setVideoSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        detachSurface(surfaceHolder.getSurface());
    }
}
