/*
 * Carries the placement that VideoSource computes. It starts at offset 0,0 and scale 1 until the
 * first full computation replaces it.
 */
package display;

import java.util.Observable;

/**
 * Where video is drawn inside a surface: a scale and a top-left offset. Observers are told when
 * it changes.
 */
public class VideoLayout extends Observable {
    private int offsetX;
    private int offsetY;
    private float scale = 1f;

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Package-private, so only code in this package can move the video. The equality check skips
     * notification when nothing changed. setChanged must come before notifyObservers, or
     * Observable sends nothing. Observers run synchronously on the calling thread.
     */
    void set(int offsetX, int offsetY, float scale) {
        if (this.offsetX != offsetX || this.offsetY != offsetY || this.scale != scale) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.scale = scale;
            setChanged();
            notifyObservers();
        }
    }
}
