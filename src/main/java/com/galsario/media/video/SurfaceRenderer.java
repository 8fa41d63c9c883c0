/*
 * Renders by handing the viewport's Surface straight to the decoder and leaves the frame callbacks
 * as the base no-ops. The surface and the decoder may arrive in either order, and whichever comes
 * second attaches the surface. Destroying the surface detaches it by passing null.
 */
package com.galsario.media.video;

import android.view.Surface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceRenderer extends BaseRenderer {
    private final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private Decoder decoder;
    private Surface surface;

    public SurfaceRenderer(VideoViewport host) {
        super(host);
        LOG.trace("");
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        super.onSurfaceDestroyed(surface);
        LOG.trace("");
        this.surface = null;
        if (decoder != null) {
            decoder.setSurface(null);
        }
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        super.onSurfaceCreated(surface);
        LOG.trace("");
        this.surface = surface;
        if (decoder != null) {
            decoder.setSurface(surface);
        }
    }

    /**
     * Returns this for chaining; a null decoder only clears the field.
     */
    public SurfaceRenderer setDecoder(Decoder decoder) {
        this.decoder = decoder;
        if (decoder != null && surface != null) {
            decoder.setSurface(surface);
        }
        return this;
    }
}
