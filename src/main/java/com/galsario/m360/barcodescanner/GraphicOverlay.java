/*
 * Keeps a list of graphics that draw themselves in image coordinates. translateX and translateY
 * turn those coordinates into view pixels by dividing the overlay's current size by the image size
 * from setImageSourceInfo, and translateX also mirrors x when flipped. The graphics list is the
 * lock for the image size, the flip flag and the list itself, so a worker thread's updates and the
 * UI thread's onDraw never interleave. Every change ends in postInvalidate, so a redraw can be
 * requested from any thread.
 */
package com.galsario.m360.barcodescanner;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws graphics over the camera frames, scaled from the analysed image's size to this view's.
 */
public class GraphicOverlay extends View {
    private final List<Graphic> graphics = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;
    private boolean flipped;

    /**
     * Something drawn on the overlay, in the image's coordinates.
     */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        protected float translateX(float x) {
            float scaled = x * overlay.scaleX();
            // Mirrors across the view's width after scaling. With a 1080-pixel-wide view and a
            // 480-wide image, x=100 scales to 225 and flips to 855.
            return overlay.flipped ? overlay.getWidth() - scaled : scaled;
        }

        protected float translateY(float y) {
            return y * overlay.scaleY();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The size of the images the graphics refer to, and whether they are mirrored.
     */
    public void setImageSourceInfo(int width, int height, boolean flipped) {
        synchronized (graphics) {
            imageWidth = width;
            imageHeight = height;
            this.flipped = flipped;
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (graphics) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    private float scaleX() {
        // With no image size yet (0), the scale is 1, so graphics draw at raw image coordinates
        // rather than at an infinite scale.
        return imageWidth > 0 ? (float) getWidth() / imageWidth : 1f;
    }

    private float scaleY() {
        return imageHeight > 0 ? (float) getHeight() / imageHeight : 1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Holding the same lock as add keeps the ArrayList from changing during the loop, which
        // would otherwise throw ConcurrentModificationException.
        synchronized (graphics) {
            for (Graphic graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
