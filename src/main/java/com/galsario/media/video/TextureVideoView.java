/*
 * Drives a TextureView for video output: each available SurfaceTexture is wrapped in a Surface and
 * handed to the VideoViewport base with its size, then released when the texture goes away.
 * applyTransform builds one Matrix from scale, quarter-turn rotation and offsets and sets it as
 * the view transform.
 */
package com.galsario.media.video;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureVideoView extends VideoViewport implements TextureView.SurfaceTextureListener {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");
    private final TextureView textureView;
    private Surface currentSurface;

    public TextureVideoView(TextureView textureView) {
        this.textureView = textureView;
        this.textureView.setSurfaceTextureListener(this);
    }

    @Override
    protected void applyTransform(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotation) {
        if (viewWidth == 0 || viewHeight == 0) {
            logger.debug("view:{}x{} invalid", viewWidth, viewHeight);
            return;
        }

        if (videoWidth == 0 || videoHeight == 0) {
            logger.debug("video:{}x{} invalid", videoWidth, videoHeight);
            return;
        }
        logger.trace("transX:{} transY:{} scale:{}", getOffsetX(), getOffsetY(), getScale());

        // With a null argument getTransform returns a new Matrix, and setScale below resets it, so
        // no earlier transform carries over.
        final Matrix prevMatrix = textureView.getTransform(null);

        int angle = rotation;
        while (angle < 0) {
            angle += 360;
        }
        angle %= 360;
        prevMatrix.setScale(getScale() * videoWidth/(float) viewWidth, getScale() * videoHeight/(float) viewHeight, 0.0f, 0.0f);
        // After scaling, content spans s*videoWidth by s*videoHeight from the origin. Turning 90
        // degrees about the origin moves x into [-s*videoHeight, 0], so shifting by s*videoHeight
        // brings it back. At 270, y moves into [-s*videoWidth, 0] and is shifted the same way. At
        // 180 the content turns about its own centre and stays in place. Other angles, such as 45,
        // get no rotation, and the offsets are added last.
        if (90 == angle) {
            prevMatrix.postRotate(angle, 0.0f, 0.0f);
            prevMatrix.postTranslate(videoHeight * getScale() , 0.0f);

        } else if (180 == angle) {
            prevMatrix.postRotate(angle, videoWidth * getScale() /2.0f, videoHeight * getScale() /2.0f);

        } else if (270 == angle) {
            prevMatrix.postRotate(angle, 0.0f, 0.0f);
            prevMatrix.postTranslate(0.0f, videoWidth * getScale());
        }

        prevMatrix.postTranslate(getOffsetX(), getOffsetY());

        textureView.setTransform(prevMatrix);
        textureView.invalidate();

    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The wrapper is kept so that destroy detaches and releases the same Surface that was
        // attached.
        final Surface instance = new Surface(surface);
        currentSurface = instance;
        attachSurface(instance);
        setVideoSize(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        setVideoSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        detachSurface(currentSurface);
        currentSurface.release();
        currentSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture itself, once the wrapping
        // Surface has been released here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
