/*
 * Draws decoded frames onto a Surface through a Canvas on a dedicated worker thread. Each decoder
 * frame is copied into an RGB_565 Bitmap sized to the video, and the draw task is flagged. The
 * viewport's layout callback feeds the task a scale and offset. The worker starts when the surface
 * is created and is interrupted and joined when the surface is destroyed. The bitmap, the dirty
 * flag and the transform are read and written under the renderer's own monitor, which the worker
 * also waits on.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanvasRenderer extends BaseRenderer implements VideoViewport.FrameChangeFilter {

    private final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * Video size and rotation from the last format change; the bitmap is sized from the first two,
     * and the draw task reads all three.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoRotation;
    /**
     * A single DrawTask lives as long as the renderer, so its transform and dirty flag survive
     * surface recreation while worker threads come and go.
     */
    private final Runnable drawTask;
    private Surface surface;
    private Thread workerThread;
    private Bitmap bitmap;
    private final boolean useHardwareCanvas;

    public CanvasRenderer(VideoViewport host) {
        super(host);
        LOG.trace("");
        drawTask = new DrawTask();
        host.setFrameFilter(this);
        useHardwareCanvas = CanvasCapabilities.supportsHardwareCanvas();
    }

    @NonNull
    private synchronized Bitmap allocateBitmap(int width, int height) {
        if (bitmap != null && (bitmap.getWidth() != width || bitmap.getHeight() != height)) {
            LOG.info("Buffer not large enough for Bitmap pixels, need reallocate Bitmap");
            bitmap.recycle();
            bitmap = null;
        }

        if (bitmap == null) {
            if (width > 0 & height > 0) {
                // RGB_565 takes two bytes per pixel, so a 1280x720 frame needs 1,843,200 bytes in
                // the decoded buffer.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                LOG.info("allocate Bitmap size:{} x {}, video size:{} x {}", width, height, videoWidth, videoHeight);
            }
            else {
                LOG.warn("allocate Bitmap size:{} x {}, width and height must be > 0", width, height);
            }
        }
        return bitmap;
    }
    
    @Override
    public void onFormatChanged(Decoder decoder, Decoder.VideoFormat vFormat) {
        super.onFormatChanged(decoder, vFormat);

        // Rotation is stored on every call, but width and height only when they differ; the bitmap
        // itself is resized lazily on the next frame.
        this.videoRotation = vFormat.rotate;
        if ((videoWidth == vFormat.width) && (videoHeight == vFormat.height)) {
            return;
        }

        LOG.info("Video size changed, from {} x {} to {} x {}, rotate:{}", videoWidth, videoHeight, vFormat.width, vFormat.height, vFormat.rotate);

        this.videoWidth = vFormat.width;
        this.videoHeight = vFormat.height;
    }

    /**
     * Ignores the viewport sizes and only forwards the scale and the video's left/top position to
     * the draw task, which redraws only if they changed; the result is always true.
     */
    @Override
    @androidx.annotation.CallSuper
    public boolean isSameLayout(int changedViewportWidth, int changedViewportHeight,
                                int videoNewWidth, int videoNewHeight,
                                int videoViewportWidth,
                                float scale, float videoLeft, float videoTop) {

        ((DrawTask)drawTask).updateTransform(scale, videoLeft, videoTop);
        return true; // CanvasRender need always force update video
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        super.onSurfaceDestroyed(surface);
        LOG.trace("");

        // The interrupt wakes the worker out of wait() or ends its loop check, and join blocks
        // until it has exited, so the surface is cleared only once nothing can draw on it.
        try {
            if (workerThread != null) {
                workerThread.interrupt();
                workerThread.join();
                workerThread = null;
            }
        } catch (InterruptedException e) {
            LOG.warn("Failed to join worker", e);
            Thread.currentThread().interrupt();
        }

        this.surface = null;
    }

    @Override
    public void onFrame(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer buffer) {
        super.onFrame(decoder, info, buffer);

        // The monitor is held across allocation, copy and the redraw request, so the worker never
        // draws a bitmap that is being replaced or filled. A redraw is requested even when the
        // copy failed.
        synchronized (CanvasRenderer.this) {
            try {
                bitmap = allocateBitmap(videoWidth, videoHeight);
                if (bitmap != null) {
                    bitmap.copyPixelsFromBuffer(buffer);
                } else {
                    LOG.warn("CanvasRender allocateBitmap failed, video size:{}x{}", videoWidth, videoHeight);
                }
            } catch (IllegalArgumentException e){
                LOG.info("video size:{}x{}", videoWidth, videoHeight);
                LOG.error("CanvasRender allocateBitmap IllegalArgumentException:\n", e);
            } catch (IllegalStateException e) {
                LOG.info("video size:{}x{}, bitmap:{}x{}", videoWidth, videoHeight, bitmap == null ? null : bitmap.getWidth(), bitmap == null ? null : bitmap.getHeight());
                LOG.error("CanvasRender copyPixelsFromBuffer IllegalStateException:\n", e);
            } catch (Exception e) {
                LOG.error("CanvasRender onBuffer Exception:\n", e);
            }

            ((DrawTask)drawTask).requestDraw();
        }
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        super.onSurfaceCreated(surface);
        LOG.trace("");

        this.surface = surface;

        // Only one worker runs at a time. After onSurfaceDestroyed clears it, the next surface
        // starts a fresh thread running the same DrawTask.
        if (workerThread == null) {
            workerThread = new Thread(drawTask);
            workerThread.setName("CanvasRender");
            workerThread.start();
        }
    }

    private static class CanvasCapabilities {
        public static boolean supportsHardwareCanvas() {
            // The hardware canvas is used from API 23 onward except on API 29 exactly, where the
            // software lockCanvas path is taken.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                return false;
            }

            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }
    }

    private class DrawTask implements Runnable {
        /**
         * Layout transform applied last: the scaled, rotated frame is shifted by offsetX/offsetY.
         */
        private float offsetX = 0;
        private float offsetY = 0;
        private float scale = 1;
        final private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * Set by new frames or transform changes and cleared after each lock-and-draw; the worker
         * sleeps while it is false.
         */
        private boolean dirty = false;

        void requestDraw() {
            synchronized (CanvasRenderer.this) {
                dirty = true;
                CanvasRenderer.this.notifyAll();
            }
        }

        void updateTransform(float scale, float offsetX, float offsetY) {
            synchronized (CanvasRenderer.this) {
                // Unchanged values do not trigger a redraw; requestDraw re-enters the monitor
                // already held here.
                if (this.scale != scale || offsetX != this.offsetX || offsetY != this.offsetY) {
                    this.scale = scale;
                    this.offsetX = offsetX;
                    this.offsetY = offsetY;
                    requestDraw();
                }
            }
        }

        @TargetApi(23)
        @Override
        public void run() {
            try {
                // An interrupt during wait() raises InterruptedException instead, which ends the
                // loop through the outer catch.
                while (!Thread.interrupted()) {
                    synchronized (CanvasRenderer.this) {
                        // wait() releases the monitor so onFrame and updateTransform can run;
                        // after waking, the loop rechecks both conditions.
                        if (bitmap == null || !dirty) {
                            CanvasRenderer.this.wait();
                            continue;
                        }
                        Canvas canvas = null;
                        try {
                            if(useHardwareCanvas){
                                canvas = surface.lockHardwareCanvas();
                            } else {
                                canvas = surface.lockCanvas(null);
                            }
                        } catch (IllegalStateException | IllegalArgumentException | Surface.OutOfResourcesException e) {
                            LOG.error("lockCanvas exception:\n", e);
                        } catch (Exception e){
                            LOG.error("lockCanvas exception:\n", e);
                        }

                        // If locking failed, dirty stays true, so the next iteration tries to lock
                        // again without waiting.
                        if (canvas != null) {
                            canvas.drawColor(Color.BLACK);
                            try{
                                int rotate = videoRotation;
                                // Normalises rotation into 0..359, so -90 becomes 270 and 450
                                // becomes 90; any other value draws unrotated.
                                while(rotate < 0)
                                    rotate += 360;
                                rotate %= 360;
                                Matrix matrix = new Matrix();
                                // The order is scale about the origin, rotate, shift back into
                                // positive coordinates, then apply the offset. At 90 degrees a
                                // 1280x720 frame at scale 0.5 becomes 640x360, rotates to x from
                                // -360 to 0, and the 360 shift brings it to 0..360.
                                matrix.setScale(scale, scale, 0, 0);
                                if (rotate == 90) {
                                    matrix.postRotate(rotate, 0, 0);
                                    matrix.postTranslate((videoHeight * scale), 0);
                                } else if (rotate == 180) {
                                    // At 180 degrees the frame turns about its scaled centre, so
                                    // it stays in place without a shift.
                                    matrix.postRotate(rotate, (videoWidth * scale) / 2, (videoHeight * scale) / 2);
                                } else if (rotate == 270) {
                                    matrix.postRotate(rotate, 0, 0);
                                    // At 270 degrees y spans -width*scale to 0, and this shift
                                    // moves it down by that amount.
                                    matrix.postTranslate(0, (videoWidth * scale));
                                }
                                matrix.postTranslate(offsetX, offsetY);

                                canvas.drawBitmap(bitmap, matrix, paint);
                            }catch(Exception e){
                                LOG.error("drawBitmap exception:\n", e);
                            }
                            // Cleared even if drawBitmap threw, so a failed draw waits for the
                            // next request.
                            dirty = false;
                            try{
                                surface.unlockCanvasAndPost(canvas);
                            }catch(Exception e)
                            {
                                LOG.error("unlockCanvasAndPost exception:\n", e);
                            }
                        } else {
                            LOG.error("Failed to lock canvas");
                        }
                    }
                }
            } catch(InterruptedException e) {
                LOG.warn("DrawTask exception:\n", e);
                Thread.currentThread().interrupt();
            }
        }
    }


}
