/*
 * Copies frames from an ImageReader to an ImageWriter for each output surface, all on one private
 * render thread. start() creates the reader once a non-zero size is known and gives the reader's
 * surface to the base class, so frames arrive there. Each new image is held as pendingImage and
 * queued to the registered writers. Writers are added and removed through the overridden
 * onSurfaceCreated and onSurfaceDestroyed. Public methods only post runnables to the render
 * handler, so every field is read and written on that thread.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.ImageWriter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
@TargetApi(23)
public class ImageSurfaceEncoder extends MediaPipeline.SurfaceOutput {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * The reader's format, which is ImageFormat.PRIVATE when the one-argument constructor is used.
     */
    private final int imageFormat;

    /**
     * The buffer count for the reader and for each writer.
     */
    private static final int maxImages = 2;

    /**
     * Maps an output surface to its writer. It is a plain HashMap, which is safe only because it
     * is touched solely from runnables on the render thread.
     */
    private final Map<Surface, ImageWriter> writers = new HashMap<Surface, ImageWriter>();
    private final Handler renderHandler;

    /**
     * Non-null exactly while started, as isStarted() checks.
     */
    private ImageReader imageReader;

    private int width;
    private int height;

    /**
     * Set when start ran before any size was known; the runnable in setSize then calls start()
     * again.
     */
    private boolean pendingStart;
    private int pendingFrames = 0;

    /**
     * The newest acquired image that has not been queued yet; this class owns it until a writer
     * takes it or it is closed.
     */
    private Image pendingImage;

    public static interface RenderCallback {
        boolean isReady();
        void onFrame();
    }

    private final ImageReader.OnImageAvailableListener imageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {
            logger.trace("+");

            // Returns the newest buffered image after dropping older ones, or null when there is
            // none.
            Image image = reader.acquireLatestImage();

            do {
                if (image == null) {
                    break;
                }

                logger.trace("image({}, {}, {}, {})", image.getFormat(), image.getWidth(), image.getHeight(), image.getTimestamp());

                // Closes the unqueued image before replacing it, which returns its buffer to the
                // reader; the reader holds at most maxImages, so without this it could run out of
                // images to hand out.
                if (pendingImage != null) {
                    pendingImage.close();
                }

                pendingImage = image;

                // Only the first writer reached gets the image, because queueToWriter clears
                // pendingImage; each later writer finds none and increments pendingFrames instead.
                for (Surface surface : writers.keySet()) {
                    ImageWriter writer = writers.get(surface);
                    if (writer == null) {
                        continue;
                    }

                    queueToWriter(writer);
                }
            } while(false);
        }
    };

    private final ImageWriter.OnImageReleasedListener imageReleasedListener = new ImageWriter.OnImageReleasedListener() {
        @Override
        public void onImageReleased(ImageWriter writer) {
        }
    };

    public ImageSurfaceEncoder(MediaPipeline mediaPipeline) {
        this(mediaPipeline, ImageFormat.PRIVATE);
    }

    public ImageSurfaceEncoder(MediaPipeline mediaPipeline, int imageFormat) {
        super(mediaPipeline);

        logger.trace("+");

        // The thread starts here and is stopped by quitRenderThread() or finalize().
        HandlerThread handlerThread = new HandlerThread("render");
        handlerThread.start();

        renderHandler = new Handler(handlerThread.getLooper());

        this.imageFormat = imageFormat;
    }

    private boolean isStarted() {
        return imageReader != null;
    }

    private void queueToWriter(@NonNull ImageWriter writer) {
        logger.trace("+");

        // Every field is confined to the render thread, so a call from any other thread is refused
        // here rather than run.
        if (renderHandler.getLooper() != Looper.myLooper()) {
            logger.warn("must run in render thread");
            return;
        }

        if (!isStarted()) {
            logger.debug("not started");
            return;
        }

        if (pendingImage != null) {
            logger.trace("image({}, {}, {})->writer({})", pendingImage.getFormat(), pendingImage.getWidth(), pendingImage.getHeight(), writer.getFormat());

            // queueInputImage takes over the image, so the reference is cleared and the image is
            // never closed here.
            writer.queueInputImage(pendingImage);

            pendingImage = null;
        } else {
            logger.trace("#{} pending image", pendingFrames + 1);
            pendingFrames++;
        }
    }

    public void quitRenderThread() {
        // Quits the looper after HandlerSync.postAndWait on the render handler; quitSafely still
        // runs any messages that are already due.
        HandlerSync.postAndWait(renderHandler);
        renderHandler.getLooper().quitSafely();
    }

    /**
     * Queues the held image, if there is one, to the writer registered for this surface; an
     * unregistered surface does nothing.
     */
    public void renderToSurface(final Surface surface) {
        logger.trace("+");

        if (surface == null) {
            return;
        }

        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                ImageWriter writer = writers.get(surface);
                if (writer != null) {
                    queueToWriter(writer);
                }
            }
        });
    }


    /**
     * Sets the size on the render thread and retries a deferred start. For example, if start() ran
     * at 0×0 and then setSize(1280, 720) is called, this runnable calls start(), which posts
     * another runnable that creates a 1280×720 reader. A size change after the reader exists does
     * not resize it.
     */
    public void setSize(final int width, final int height) {
        logger.trace("+ width({}->{}), height({}->{}), pendingStart({})", this.width, width, this.height, height, pendingStart);

        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("+ width({}->{}), height({}->{}), pendingStart({})", ImageSurfaceEncoder.this.width, width, ImageSurfaceEncoder.this.height, height, pendingStart);

                if (ImageSurfaceEncoder.this.width != width || ImageSurfaceEncoder.this.height != height) {
                    ImageSurfaceEncoder.this.width = width;
                    ImageSurfaceEncoder.this.height = height;
                }

                if (pendingStart) {
                    start();
                }
            }
        });
    }


    @Override
    public void onSurfaceDestroyed(final Surface surface) {
        logger.trace("+");

        if (surface == null) {
            return;
        }

        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("+");

                ImageWriter writer = writers.get(surface);
                if (writer != null) {
                    writer.close();
                    writers.remove(surface);
                }
            }
        });
    }

    @Override
    public void onSurfaceCreated(final Surface surface) {
        logger.trace("+");

        if (surface == null) {
            return;
        }

        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("+");

                ImageWriter writer = ImageWriter.newInstance(surface, maxImages);

                writer.setOnImageReleasedListener(imageReleasedListener, renderHandler);

                logger.trace("imageWriter({})", writer.getFormat());

                writers.put(surface, writer);
            }
        });
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        logger.trace("+");

        if (isStarted()) {
            stop();
        }

        renderHandler.getLooper().quitSafely();
    }

    @Override
    public void start() {
        // The base class is started at once on the caller's thread; creating the reader is posted
        // to the render thread.
        super.start();

        logger.trace("+");

        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                logger.trace("+ current size({}, {})", width, height);

                if (isStarted()) {
                    logger.debug("already start");
                    return;
                }

                // Set before the size check, so that a start at zero size is remembered and
                // setSize can retry it.
                pendingStart = true;

                if (width == 0 || height == 0) {
                    logger.warn("not configure");
                    return;
                }

                pendingStart = false;

                imageReader = ImageReader.newInstance(width, height, imageFormat, maxImages);
                // The listener runs on the render handler, so onImageAvailable runs on the same
                // thread as every other method here.
                imageReader.setOnImageAvailableListener(imageAvailableListener, renderHandler);

                logger.trace("imageReader({}, {}, {}, {})", imageReader, imageReader.getImageFormat(), imageReader.getWidth(), imageReader.getHeight());
                logger.trace("surface({})", imageReader.getSurface());

                // Calls the base class version directly, bypassing this class's override, which
                // would otherwise create a writer for the reader's own surface.
                ImageSurfaceEncoder.super.onSurfaceCreated(imageReader.getSurface());
            }
        });
    }

    @Override
    public void stop() {
        super.stop();

        logger.trace("+");

        renderHandler.post(new Runnable() {
            @Override
            public void run() {

                logger.trace("+");

                if (!isStarted()) {
                    logger.debug("not started");
                    return;
                }

                logger.trace("stop");

                // Detaches the reader's surface from the base class before the reader is closed,
                // mirroring the call in start().
                ImageSurfaceEncoder.super.onSurfaceDestroyed(imageReader.getSurface());

                imageReader.close();
                imageReader = null;

                // Closes any image that was held but never queued, since its reader is now gone.
                if (pendingImage != null) {
                    pendingImage.close();
                    pendingImage = null;
                }
            }
        });
    }
}
