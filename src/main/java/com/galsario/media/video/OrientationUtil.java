/*
 * Maps Surface rotation constants, such as the rotation DisplayWatcher reports, to degrees.
 * Unexpected values fall back to 0 rather than throwing.
 */
package com.galsario.media.video;

import android.view.Surface;

/**
 * Display rotations as degrees.
 */
public final class OrientationUtil {
    private OrientationUtil() {
    }

    /**
     * Surface.ROTATION_0, _90, _180 and _270 give 0, 90, 180 and 270; anything else gives 0.
     */
    public static int toDegrees(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }
}
