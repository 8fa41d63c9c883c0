/*
 * Draws a green rectangle with a 4-pixel stroke around one detected barcode, mapping each edge of
 * its bounding box through the overlay's translateX and translateY first.
 */
package com.galsario.m360.barcodescanner;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.mlkit.vision.barcode.common.Barcode;

/**
 * Outlines a detected barcode on the overlay.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {
    private final Barcode barcode;
    /**
     * Set up once in the constructor and reused on every draw.
     */
    private final Paint paint = new Paint();

    public BarcodeGraphic(GraphicOverlay overlay, Barcode barcode) {
        super(overlay);
        this.barcode = barcode;
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect box = barcode.getBoundingBox();
        // A barcode without a bounding box draws nothing.
        if (box != null) {
            canvas.drawRect(translateX(box.left), translateY(box.top),
                    translateX(box.right), translateY(box.bottom), paint);
        }
    }
}
