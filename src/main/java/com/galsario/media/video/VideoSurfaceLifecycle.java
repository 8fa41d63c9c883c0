/*
 * Extends MediaPipeline for the last stage and provides a ready-made implementation that does
 * nothing.
 */
package com.galsario.media.video;

/**
 * The end of a surface pipeline: it is told when a surface becomes available and when it goes.
 */
public interface VideoSurfaceLifecycle extends MediaPipeline {

    /**
     * Ignores every event; subclasses override the ones they need.
     */
    class NoOpSurfaceLifecycle extends MediaPipeline.SurfaceOutput {
        public NoOpSurfaceLifecycle() {
            // With no next stage, every inherited surface event is dropped.
            super(null);
        }
    }
}
