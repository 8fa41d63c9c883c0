/*
 * Computes encoder frame sizes from the display size, a preferred bound and the codec limits given
 * to configure. fit scales the display's aspect ratio into the bound, and selectFromList picks
 * from a fixed ladder of sizes. Both pass through orient, so results follow the display's portrait
 * or landscape shape. Before configure, the codec maximum is 0, which counts as no limit, and
 * alignment falls back to 2.
 */
package com.galsario.media.video;

import android.graphics.Point;
import android.media.MediaCodecInfo;

/**
 * Chooses encoder sizes: the display's aspect ratio fitted inside a preferred size and the
 * codec's maximum, aligned as the codec requires.
 */
public class AspectFitter {
    /** Standard sizes, largest first, landscape. */
    private static final int[][] SIZES = {{1920, 1080}, {1280, 720}, {960, 540}, {854, 480}, {640, 360}};

    private MediaCodecInfo.VideoCapabilities capabilities;
    private final Point max = new Point();

    public void configure(MediaCodecInfo.VideoCapabilities capabilities, Point max) {
        this.capabilities = capabilities;
        this.max.set(max.x, max.y);
    }

    /**
     * The largest size with the display's aspect ratio that fits in prefer (turned the way the
     * display is) and in the codec's maximum; with no display size known, prefer itself.
     */
    public Point fit(Point display, Point prefer) {
        // Example: display 1080x2400, prefer 1920x1080, codec max 1920x1088. The bound is
        // min(1920,1920) x min(1080,1088) = 1920x1080, turned to 1080x1920 for the portrait
        // display.
        final Point bound = orient(display, Math.min(prefer.x, limit(max.x)), Math.min(prefer.y, limit(max.y)));
        // An unknown display size, 0 or negative, would make the scale meaningless, so the bound
        // is used directly.
        if (display.x <= 0 || display.y <= 0) {
            return align(bound.x, bound.y);
        }
        // Continuing: scale = min(1080/1080, 1920/2400) = 0.8, giving 864x1920, which stays
        // 864x1920 after alignment to 16.
        final double scale = Math.min((double) bound.x / display.x, (double) bound.y / display.y);
        return align((int) (display.x * scale), (int) (display.y * scale));
    }

    /**
     * The largest standard size that fits in bound and that the codec supports, turned the way
     * the display is.
     */
    public Point selectFromList(Point display, Point bound) {
        for (int[] size : SIZES) {
            final Point candidate = orient(display, size[0], size[1]);
            // Puts the bound's longer side along the display's long axis, so a bound of 1080x1920
            // and one of 1920x1080 test the same way.
            final Point limit = orient(display, Math.max(bound.x, bound.y), Math.min(bound.x, bound.y));
            if (candidate.x <= limit.x && candidate.y <= limit.y
                    && (capabilities == null || capabilities.isSizeSupported(candidate.x, candidate.y))) {
                return candidate;
            }
        }
        // When no ladder entry fits or the codec supports none, the smallest entry, 640x360 or
        // 360x640, is returned anyway.
        return orient(display, SIZES[SIZES.length - 1][0], SIZES[SIZES.length - 1][1]);
    }

    private static int limit(int value) {
        // A max of 0 or less, as before configure, means no limit.
        return value > 0 ? value : Integer.MAX_VALUE;
    }

    /** width x height as landscape, or as portrait when the display is taller than wide. */
    private static Point orient(Point display, int width, int height) {
        final int longer = Math.max(width, height);
        final int shorter = Math.min(width, height);
        return display.y > display.x ? new Point(shorter, longer) : new Point(longer, shorter);
    }

    private Point align(int width, int height) {
        final int alignX = capabilities != null ? Math.max(2, capabilities.getWidthAlignment()) : 2;
        final int alignY = capabilities != null ? Math.max(2, capabilities.getHeightAlignment()) : 2;
        // Rounds each side down to its alignment, but never below one alignment step. With
        // alignment 16, 865 becomes 864 and 10 becomes 16.
        return new Point(Math.max(alignX, width / alignX * alignX), Math.max(alignY, height / alignY * alignY));
    }
}
