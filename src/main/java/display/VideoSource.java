/*
 * Keeps the latest frame and surface sizes and recomputes the shared VideoLayout whenever either
 * one changes. The setters can be called in either order. Nothing is published until all four
 * sizes are positive, and observers registered here are attached to the same layout object that
 * getLayout returns.
 */
package display;

import java.util.Observer;

/**
 * Fits video frames of one size into a surface of another, keeping their aspect ratio and
 * centring them, and publishes the result as its layout.
 */
public class VideoSource {
    private final VideoLayout layout = new VideoLayout();
    private int frameWidth;
    private int frameHeight;
    private int surfaceWidth;
    private int surfaceHeight;

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
        update();
    }

    public void setSurfaceSize(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        update();
    }

    public VideoLayout getLayout() {
        return layout;
    }

    public void addLayoutObserver(Observer observer) {
        layout.addObserver(observer);
    }

    private void update() {
        // Any zero or negative size returns early, which avoids division by zero and leaves the
        // previous layout in place.
        if (frameWidth <= 0 || frameHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            return;
        }
        // The smaller ratio makes the whole frame fit with bars on one axis. For example, a
        // 1920x1080 frame on a 1080x1920 surface gives min(0.5625, 1.777) = 0.5625, so the image
        // is 1080x607.5 with offsets 0 and round(656.25) = 656.
        final float scale = Math.min((float) surfaceWidth / frameWidth, (float) surfaceHeight / frameHeight);
        layout.set(Math.round((surfaceWidth - frameWidth * scale) / 2),
                Math.round((surfaceHeight - frameHeight * scale) / 2), scale);
    }
}
