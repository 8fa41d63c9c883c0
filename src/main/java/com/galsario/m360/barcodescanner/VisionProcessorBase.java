/*
 * Bridges CameraX analysis frames to an asynchronous detector. process wraps the frame's media
 * image with its rotation, starts detectInImage and routes the outcome to onSuccess or onFailure.
 * All listeners run on the main executor, so subclasses may touch views in onSuccess.
 */
package com.galsario.m360.barcodescanner;

import android.content.Context;
import android.media.Image;

import androidx.annotation.NonNull;
import androidx.camera.core.ImageProxy;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.Executor;

/**
 * Feeds one camera frame at a time to detectInImage and closes each frame when its detection
 * ends, so that CameraX delivers the next. After stop, frames are closed unread.
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {
    private final Executor executor;
    /**
     * Set by stop. It is checked before a detection starts and again when its result arrives, so a
     * result that lands after stop is dropped.
     */
    private boolean stopped;

    protected VisionProcessorBase(Context context) {
        executor = ContextCompat.getMainExecutor(context);
    }

    protected abstract Task<T> detectInImage(InputImage image);

    protected abstract void onSuccess(@NonNull T results, @NonNull GraphicOverlay graphicOverlay);

    protected abstract void onFailure(@NonNull Exception e);

    @Override
    public void process(ImageProxy image, GraphicOverlay graphicOverlay) throws MlKitException {
        final Image mediaImage = image.getImage();
        if (stopped || mediaImage == null) {
            // Closing is needed even for skipped frames, since CameraX withholds the next frame
            // until this one is closed.
            image.close();
            return;
        }
        final InputImage input = InputImage.fromMediaImage(mediaImage, image.getImageInfo().getRotationDegrees());
        detectInImage(input)
                .addOnSuccessListener(executor, results -> {
                    if (!stopped) {
                        onSuccess(results, graphicOverlay);
                    }
                })
                .addOnFailureListener(executor, this::onFailure)
                .addOnCompleteListener(executor, task -> image.close());
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
