/*
 * Adapts a ProjectionCapture to the VideoSourceBase contract, forwarding start, stop, surface
 * changes and size requests to it.
 */
package com.galsario.m360.video;

import android.media.projection.MediaProjection;
import android.view.Surface;

import com.galsario.media.video.ProjectionCapture;
import com.galsario.media.video.VideoSourceBase;

/**
 * The phone's screen as a video source: a virtual display of the MediaProjection, sized as the
 * pipeline asks, drawing into the surface it is given.
 */
public class ProjectionVideoSource extends VideoSourceBase {
    private final ProjectionCapture capture = new ProjectionCapture();

    public ProjectionVideoSource(MediaProjection projection) {
        capture.setProjection(projection);
    }

    @Override
    public boolean start() {
        return capture.startCapture();
    }

    @Override
    public void stop() {
        capture.stopCapture();
    }

    @Override
    public void setSurface(Surface surface) {
        // The encoder's surface arrives here through onSurfaceChanged; a null surface detaches the
        // capture output.
        capture.setOutputSurface(surface);
    }

    @Override
    public Resolution negotiateSize(int width, int height) {
        capture.resize(width, height);
        // Every requested size is accepted as is, so the reported size equals the request. -1
        // marks the rotation as unknown here.
        return new Resolution(width, height, -1);
    }
}
