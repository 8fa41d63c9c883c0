/*
 * Scans barcodes from a camera feed with CameraX ImageAnalysis and ML Kit. It returns the value to
 * the calling activity as the "result" extra with RESULT_OK, then finishes. The camera provider
 * arrives through BarcodeViewModel's LiveData. Each arrival, and each onResume, unbinds everything
 * and binds a fresh BarcodeAnalyzer and ImageAnalysis. processImage passes frames to the current
 * analyzer, first setting the overlay's source size once per binding.
 */
package com.galsario.m360;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.galsario.m360.barcodescanner.BarcodeGraphic;
import com.galsario.m360.barcodescanner.BarcodeViewModel;
import com.galsario.m360.barcodescanner.GraphicOverlay;
import com.galsario.m360.barcodescanner.VisionImageProcessor;
import com.galsario.m360.barcodescanner.VisionProcessorBase;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import databinding.ActivityBarcodeScannerBinding;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.vision.barcode.common.Barcode;

public class BarcodeScannerActivity extends AppCompatActivity {
    private final static Logger LOGGER = LoggerFactory.getLogger("ST-M360");
    private ActivityBarcodeScannerBinding binding;
    /**
     * Starts as the back camera. After a failed back binding it is replaced by the front camera
     * and stays that way for later rebinds.
     */
    private CameraSelector cameraSelector;
    @Nullable
    private ProcessCameraProvider cameraProvider;
    @Nullable
    private ImageAnalysis imageAnalysis;
    @Nullable
    private VisionImageProcessor analyzer;

    /**
     * Set by each binding so that the first frame afterwards resizes the overlay; it is then
     * cleared.
     */
    private boolean needsSizeUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        binding = ActivityBarcodeScannerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Nothing binds before the provider is delivered, because rebindCamera does nothing while
        // cameraProvider is null.
        new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(BarcodeViewModel.class)
                .getCameraProvider()
                .observe(this, provider -> {
                    cameraProvider = provider;
                    rebindCamera();
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (analyzer != null) {
            analyzer.stop();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping closes the ML Kit scanner, so onResume binds a new analyzer rather than reusing
        // this one.
        if (analyzer != null) {
            analyzer.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        rebindCamera();
    }

    private void rebindCamera() {
        if (cameraProvider != null) {
            // unbindAll drops every use case first, so bindCamera starts from an empty set.
            cameraProvider.unbindAll();
            bindCamera();
        }
    }

    private void bindCamera() {
        if (cameraProvider != null) {
            if (imageAnalysis != null) {
                cameraProvider.unbind(imageAnalysis);
            }
            // Stops the old analyzer before it is replaced, so its scanner is closed rather than
            // left open.
            if (analyzer != null) {
                analyzer.stop();
            }

            analyzer = new BarcodeAnalyzer(this);
            imageAnalysis = new ImageAnalysis.Builder().build();
            needsSizeUpdate = true;

            // Frames are analysed on the main thread, the same thread that runs the lifecycle
            // callbacks.
            imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(this),
                    new CameraAnalyzer(this));

            try {
                // bindToLifecycle throws IllegalArgumentException when no camera matches the
                // selector, which triggers the front-camera attempt. If that also fails, only a
                // warning is logged and no frames arrive.
                cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Failed to bind back camera to lifecycle: " + e.getMessage());

                // Fall back to the front camera
                cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                        .build();

                try {
                    cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis);
                } catch (IllegalArgumentException fe) {
                    LOGGER.warn("Failed to bind front camera to lifecycle: " + fe.getMessage());
                }
            }
        }
    }

    public static void processImage(BarcodeScannerActivity activity, ImageProxy image) {
        if (activity.needsSizeUpdate) {
            // For example, a 640x480 frame rotated 90 degrees gives the overlay 480x640, matching
            // the upright picture; at 0 or 180 degrees it gets 640x480.
            final int rotation = image.getImageInfo().getRotationDegrees();

            // Swap the source dimensions when the image is rotated by 90 or 270 degrees
            if (rotation != 0 && rotation != 180) {
                activity.binding.graphicOverlay.setImageSourceInfo(image.getHeight(), image.getWidth(), false);
            }
            else {
                activity.binding.graphicOverlay.setImageSourceInfo(image.getWidth(), image.getHeight(), false);
            }
            activity.needsSizeUpdate = false;
        }

        try {
            // An MlKitException is logged and shown as a short toast, and the frame is skipped.
            activity.analyzer.process(image, activity.binding.graphicOverlay);
        } catch (MlKitException e) {
            LOGGER.warn("Failed to process image. Error: " +
                    e.getLocalizedMessage());
            Toast.makeText(activity.getApplicationContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    class BarcodeAnalyzer extends VisionProcessorBase<List<Barcode>> {
        /**
         * Each analyzer owns its own ML Kit client, which is closed in stop.
         */
        private final BarcodeScanner scanner = BarcodeScanning.getClient();

        public BarcodeAnalyzer(Context activity) {
            super(activity);
        }

        @Override
        protected Task<List<Barcode>> detectInImage(InputImage image) {
            return scanner.process(image);
        }

        @Override
        protected void onSuccess(@NonNull List<Barcode> barcodes,
                                 @NonNull GraphicOverlay graphicOverlay) {
            // Null entries are skipped. setResult replaces any earlier result, so with several
            // barcodes in one frame, the last non-null one is returned.
            for (int i = 0; i < barcodes.size(); ++i) {
                final Barcode barcode = barcodes.get(i);
                if (barcode == null) {
                    continue;
                }

                LOGGER.debug("barcode display value: " + barcode.getDisplayValue());
                // Hide the scanning hints
                binding.scanHint.setVisibility(View.GONE);
                // Display the scanned barcode info on the screen
                graphicOverlay.add(new BarcodeGraphic(graphicOverlay, barcode));

                // Return the barcode data to the caller activity and end the scanner activity
                Intent data = new Intent(getIntent().getAction());
                // The reply carries the launching intent's action along with the display value.
                data.putExtra("result", barcode.getDisplayValue());
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }

        @Override
        protected void onFailure(@NonNull Exception e) {
            LOGGER.warn("Barcode detection failed - {}" + e.getMessage());
        }

        @Override
        public void stop() {
            super.stop();
            scanner.close();
        }
    }
}
