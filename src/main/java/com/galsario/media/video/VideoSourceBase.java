/*
 * The base for video sources. It is also the encoder's SurfaceListener, so a surface change from
 * the encoder goes straight to setSurface and the source draws into the encoder's input.
 */
package com.galsario.media.video;

import android.view.Surface;

/**
 * A source of video frames that draws into a surface it is given. A pipeline starts it, agrees a
 * size with it and hands it the encoder's surface; a null surface detaches it.
 */
public abstract class VideoSourceBase implements VideoEncoder.SurfaceListener {

    /**
     * A size agreed with the source; rotation is in degrees, -1 when unknown.
     */
    public static class Resolution {
        public int width;
        public int height;
        public int rotation;

        public Resolution(int width, int height, int rotation) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;
        }
    }

    public abstract boolean start();

    public abstract void stop();

    public abstract void setSurface(Surface surface);

    /**
     * Asks the source to produce frames of width x height; null when it cannot.
     */
    public abstract Resolution negotiateSize(int width, int height);

    @Override
    public void onSurfaceChanged(Surface surface) {
        // Receives null when the encoder's surface goes away, so every setSurface must accept
        // null.
        setSurface(surface);
    }
}
