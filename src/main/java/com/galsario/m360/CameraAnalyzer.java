package com.galsario.m360;

import android.graphics.Matrix;
import android.util.Size;

import androidx.camera.core.S0_2;
import androidx.camera.core.p0_2;
import androidx.camera.core.q0_2;

public final class CameraAnalyzer implements q0_2.a_2 {
    public final BarcodeScannerActivity activity;

    public CameraAnalyzer(BarcodeScannerActivity activity) {
        this.activity = activity;
    }

    // delegates to the interface's default implementation
    @Override
    public void a(Matrix matrix) {
        p0_2.c(this, matrix);
    }

    @Override
    public Size b() {
        return p0_2.a(this);
    }

    @Override
    public int c() {
        return p0_2.b(this);
    }

    /**
     * Every image goes to BarcodeScannerActivity.processImage together with the activity given at
     * construction.
     */
    @Override
    public final void d(S0_2 image) {
        BarcodeScannerActivity.processImage(activity, image);
    }
}
