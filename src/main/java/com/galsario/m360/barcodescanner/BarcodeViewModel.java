/*
 * Lazily starts the CameraX provider lookup on the first getCameraProvider call and publishes the
 * result through LiveData, so observers get the provider when it arrives. The view model keeps the
 * provider across configuration changes.
 */
package com.galsario.m360.barcodescanner;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the camera provider once CameraX has it ready.
 */
public class BarcodeViewModel extends AndroidViewModel {
    private static final Logger LOGGER = LoggerFactory.getLogger("ST-M360");
    private MutableLiveData<ProcessCameraProvider> cameraProvider;

    public BarcodeViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ProcessCameraProvider> getCameraProvider() {
        // Only the first call starts the lookup. Later calls return the same LiveData, even if the
        // lookup failed and it never received a value.
        if (cameraProvider == null) {
            cameraProvider = new MutableLiveData<>();
            final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(getApplication());
            future.addListener(() -> {
                try {
                    cameraProvider.setValue(future.get());
                } catch (ExecutionException | InterruptedException e) {
                    LOGGER.warn("Failed to get the camera provider - {}", e.getMessage());
                }
            }, ContextCompat.getMainExecutor(getApplication()));
        }
        return cameraProvider;
    }
}
