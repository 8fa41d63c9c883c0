/*
 * The contract between the camera analysis loop and a detector: process takes one frame and its
 * overlay, and stop ends further processing.
 */
package com.galsario.m360.barcodescanner;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.common.MlKitException;

/**
 * Runs a detector on camera frames and draws what it finds on an overlay.
 */
public interface VisionImageProcessor {
    void process(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException;

    void stop();
}
