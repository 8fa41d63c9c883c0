package com.galsario.media.video;

import android.view.Surface;

/**
 * The end of a surface pipeline: it is told when a surface becomes available and when it goes.
 */
public interface VideoSurfaceLifecycle extends MediaPipeline {

    /**
     * Ignores every event; subclasses override the ones they need.
     */
    class NoOpSurfaceLifecycle implements VideoSurfaceLifecycle {
        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void onSurfaceCreated(Surface surface) {
        }

        @Override
        public void onSurfaceDestroyed(Surface surface) {
        }
    }
}
