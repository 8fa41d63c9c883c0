/*
 * Wraps DisplayManager so a listener gets the default display's real pixel size and rotation.
 * startWatching registers the DisplayListener once and reports at once, so the listener need not
 * wait for a change. onDisplayChanged re-reports only for the default display, and stopWatching
 * unregisters. setListener has to come before startWatching, or the first report is skipped.
 */
package com.galsario.media.video;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;

/**
 * Reports the default display's real size and rotation: once when watching starts, then on every
 * change, on the handler given.
 */
public class DisplayWatcher {
    private final DisplayManager displayManager;
    private DisplayChangeListener listener;
    /**
     * Guards against registering twice; a second startWatching only reports again.
     */
    private boolean watching;

    public interface DisplayChangeListener {
        /**
         * @param orientation the display's rotation, Surface.ROTATION_0 to ROTATION_270
         */
        void onDisplaySize(int displayId, int width, int height, int orientation);
    }

    private final DisplayManager.DisplayListener displayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
            // Changes to any other display id are ignored.
            if (displayId == Display.DEFAULT_DISPLAY) {
                report();
            }
        }
    };

    public DisplayWatcher(Context context) {
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void setListener(DisplayChangeListener listener) {
        this.listener = listener;
    }

    public void startWatching(Handler handler) {
        if (!watching) {
            watching = true;
            displayManager.registerDisplayListener(displayListener, handler);
        }
        // Runs outside the guard and on the caller's thread rather than the handler's, so every
        // call gives a fresh report.
        report();
    }

    public void stopWatching() {
        if (watching) {
            watching = false;
            displayManager.unregisterDisplayListener(displayListener);
        }
    }

    private void report() {
        final Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display != null && listener != null) {
            final Point size = new Point();
            // getRealSize includes areas such as the navigation bar that getSize leaves out, so
            // the size covers the whole panel.
            display.getRealSize(size);
            listener.onDisplaySize(display.getDisplayId(), size.x, size.y, display.getRotation());
        }
    }
}
