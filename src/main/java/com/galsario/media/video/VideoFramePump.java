/*
 * Runs a worker thread that pulls formats and frames from a VideoFrameSource and pushes them,
 * through the inherited forwarding methods, to the sink given at construction. Each pass of the
 * outer loop waits for a format, forwards it and sizes a reusable direct buffer. The inner loop
 * then reads frames into that buffer and forwards each one until the stream ends or the format
 * changes. startWorker() starts this thread and stopWorker() interrupts it.
 */
package com.galsario.media.video;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoFramePump extends VideoFrameSink.ForwardingVideoFrameSink {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");

    private final VideoFrameSource source;

    private Thread worker;
    private ByteBuffer frameBuffer;

    private final Runnable pumpTask = new Runnable() {
        @Override
        public void run() {
            logger.info("+ start polling raw data for FFmpeg");

            while (!Thread.currentThread().isInterrupted()) {
                // try poll preferred format/resolution
                Decoder.VideoFormat format = source.getFormat();

                // Forwarded even when null, so the sink sees the missing format before the thread
                // exits.
                onFormatChanged(format);
                if (format == null) {
                    logger.warn("exit for format invalid");
                    break;
                }
                logger.debug("width:{} height:{} rotate:{}", format.width, format.height, format.rotate);
                // reallocate frame buffer of required capacity
                int maxCapacity = format.width * format.height * 3 / 2;
                if (frameBuffer == null || frameBuffer.capacity() < maxCapacity) {
                    // allocate direct buffer for native part
                    frameBuffer = ByteBuffer.allocateDirect(maxCapacity);
                }

                // poll frames until input closed
                while (!Thread.currentThread().isInterrupted()) {
                    // Blocks inside the source; an interrupt from stopWorker() wakes the source's
                    // wait, which returns null with the flag restored, so both loops end.
                    Decoder.VideoBufferInfo bufferInfo = source.read(frameBuffer);
                    // The sink also receives the terminating null or FLAG_END_OF_STREAM frame.
                    onFrame(bufferInfo, frameBuffer);
                    // Breaks only the inner loop. The outer loop then asks the source for a format
                    // again, so the thread ends only on a null format, an interrupt, or an
                    // uncaught exception such as the IllegalStateException a closed source throws.
                    if (bufferInfo == null || ((bufferInfo.flags & Decoder.FLAG_END_OF_STREAM) > 0)) {
                        logger.warn("exit for buffer invalid");
                        break;
                    }
                    // FLAG_FORMAT_CHANGED returns to the outer loop, which fetches the new format
                    // and resizes the buffer if needed.
                    if ((bufferInfo.flags & Decoder.FLAG_FORMAT_CHANGED) > 0) {
                        logger.warn("video format changed");
                        break;
                    }
                }
            }

            logger.info("-");
        }
    };

    public VideoFramePump(VideoFrameSink sink, VideoFrameSource source) {
        super(sink);
        this.source = source;
    }

    /**
     * Interrupts the thread and joins it, so the thread has finished before this returns; clearing
     * the field lets startWorker() create a new one.
     */
    public void stopWorker() {
        try {
            if (worker != null) {
                worker.interrupt();
                worker.join();
                worker = null;
            }
        } catch (InterruptedException e) {
            logger.warn("Failed to join worker", e);
            Thread.currentThread().interrupt();
        }
    }

    public void startWorker() {
        if (worker == null) {
            worker = new Thread(pumpTask);
            worker.setName("Codec");
            worker.start();
        }
    }
}
