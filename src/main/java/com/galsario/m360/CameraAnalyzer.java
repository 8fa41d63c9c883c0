/*
 * Passes each frame that CameraX hands to analyze straight to the static
 * BarcodeScannerActivity.processImage, together with the activity given at construction.
 */
package com.galsario.m360;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

public final class CameraAnalyzer implements ImageAnalysis.Analyzer {
    public final BarcodeScannerActivity activity;

    public CameraAnalyzer(BarcodeScannerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void analyze(ImageProxy image) {
        BarcodeScannerActivity.processImage(activity, image);
    }
}
