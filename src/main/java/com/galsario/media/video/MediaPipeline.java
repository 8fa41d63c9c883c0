/*
 * Defines a chain of stages linked by surfaces: each stage starts and stops, and surface events
 * flow from one stage to the next. SurfaceOutput is the forwarding link. It passes each surface
 * event to its next stage and ignores start and stop. With a null next it drops every event, which
 * NoOpSurfaceLifecycle builds on.
 */
package com.galsario.media.video;

import android.view.Surface;

/**
 * A stage that frames pass through by way of surfaces. onSurfaceCreated hands the stage a
 * surface to use, onSurfaceDestroyed takes it back.
 */
public interface MediaPipeline {
    void start();

    void stop();

    void onSurfaceCreated(Surface surface);

    void onSurfaceDestroyed(Surface surface);

    /**
     * A stage that offers a surface to the next one: the surface events it raises go to next.
     */
    class SurfaceOutput implements VideoSurfaceLifecycle {
        private final MediaPipeline next;

        public SurfaceOutput(MediaPipeline next) {
            this.next = next;
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void onSurfaceCreated(Surface surface) {
            // A null next ends the chain silently.
            if (next != null) {
                next.onSurfaceCreated(surface);
            }
        }

        @Override
        public void onSurfaceDestroyed(Surface surface) {
            if (next != null) {
                next.onSurfaceDestroyed(surface);
            }
        }
    }
}
