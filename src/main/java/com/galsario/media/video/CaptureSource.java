/*
 * The receiving end of an encoder's input. VideoEncoder adapts a SurfaceListener to this interface
 * and ignores buffers.
 */
package com.galsario.media.video;

import android.view.Surface;

import java.nio.ByteBuffer;

/**
 * Something that produces the frames an encoder takes: drawn into an output surface, or handed
 * over as buffers.
 */
public interface CaptureSource {
    /**
     * Where frames are to be drawn from now on; null detaches the current surface.
     */
    void setOutputSurface(Surface surface);

    void receiveBuffer(ByteBuffer data);
}
