package com.galsario.m360;

import android.graphics.Matrix;
import android.util.Size;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

public final class CameraAnalyzer implements ImageAnalysis.Analyzer {
    public final BarcodeScannerActivity activity;

    public CameraAnalyzer(BarcodeScannerActivity activity) {
        this.activity = activity;
    }

    // delegates to the interface's default implementation
    @Override
    public void updateTransform(Matrix matrix) {
        ImageAnalysis.Analyzer.super.updateTransform(matrix);
    }

    @Override
    public Size getDefaultTargetResolution() {
        return ImageAnalysis.Analyzer.super.getDefaultTargetResolution();
    }

    @Override
    public int getTargetCoordinateSystem() {
        return ImageAnalysis.Analyzer.super.getTargetCoordinateSystem();
    }

    /**
     * Every image goes to BarcodeScannerActivity.processImage together with the activity given at
     * construction.
     */
    @Override
    public final void analyze(ImageProxy image) {
        BarcodeScannerActivity.processImage(activity, image);
    }
}
