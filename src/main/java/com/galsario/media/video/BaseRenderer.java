/*
 * Base for the renderers. On construction it registers itself as the viewport's surface listener,
 * and on every format change it passes the video width, height and rotation to the viewport. The
 * frame, open and surface callbacks do nothing here beyond trace logging, and subclasses override
 * them.
 */
package com.galsario.media.video;

import android.view.Surface;

import androidx.annotation.CallSuper;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseRenderer implements DecoderCallback, VideoViewport.SurfaceListener {
    private final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private final VideoViewport host;

    protected  BaseRenderer(VideoViewport host) {
        LOG.trace("");
        this.host = host;
        host.setSurfaceListener(this);
    }


    @Override
    public void onFrame(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer buffer) {

    }

    @Override
    public void onOpened(Decoder decoder) {

    }

    /**
     * Subclasses must call this, as CallSuper marks, or the viewport stops tracking the decoded
     * size and rotation.
     */
    @Override
    @CallSuper
    public void onFormatChanged(Decoder decoder, Decoder.VideoFormat vFormat) {
        host.setViewport(vFormat.width, vFormat.height, vFormat.rotate);
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        LOG.trace("");
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        LOG.trace("");
    }
}
