/*
 * Passes video frames from a producer to a consumer through a bounded pool of reusable slots.
 * open() fills the empty queue with capacity blank frames. onFrame() blocks until a slot is free,
 * fills it and moves it to the filled queue. read() blocks until a slot is filled, copies its
 * bytes into the caller's buffer and returns the slot to the empty queue. The open flag, both
 * queues and the format are guarded by the filledQueue monitor, whose wait/notifyAll wakes either
 * side. close() wakes all waiters and empties both queues, so blocked calls return without data.
 */
package com.galsario.media.video;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueuedVideoFrameBuffer implements VideoFrameSink, VideoFrameSource {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * Kept across close(), so a reopened buffer reports the last format at once.
     */
    private volatile Decoder.VideoFormat format;

    /**
     * Must be positive, since LinkedBlockingQueue rejects a zero or negative bound.
     */
    private final int capacity;
    private final LinkedBlockingQueue<Frame> filledQueue;
    private final LinkedBlockingQueue<Frame> emptyQueue;
    private boolean opened;
    /**
     * When false, a queued frame keeps a reference to the producer's buffer, so the producer must
     * not change that buffer until read() has copied it out.
     */
    private final boolean copyInput;

    private class Frame {
        Frame(@NonNull Decoder.VideoBufferInfo info, @NonNull ByteBuffer buffer) {
            this.info = info;
            this.buffer = buffer;
        }

        @NonNull
        private Decoder.VideoBufferInfo info;
        @NonNull
        private ByteBuffer buffer;
    }

    public QueuedVideoFrameBuffer(int capacity, boolean copyInput) {
        this.capacity = capacity;
        this.filledQueue = new LinkedBlockingQueue<>(capacity);
        this.emptyQueue = new LinkedBlockingQueue<>(capacity);
        this.copyInput = copyInput;
    }

    /**
     * Reuses dst when it holds at least src's capacity and allocates otherwise, then copies from
     * position 0 up to src's limit; e.g. a 4096-byte src with limit 1000 yields a dst with
     * position 0 and limit 1000.
     */
    private ByteBuffer copyInto(ByteBuffer src, ByteBuffer dst) {
        if (src == null) {
            return dst;
        }
        final int capacity = src.capacity();
        if (dst == null || dst.capacity() < capacity) {
            dst = ByteBuffer.allocate(capacity);
        }

        src.rewind();
        dst.clear();
        dst.put(src);
        // Prepare the returned buffer for reading.
        src.rewind();
        dst.flip();

        return dst;
    }

    private boolean isOpen() {
        return opened;
    }

    /**
     * Blocks until a frame is queued or the buffer closes, then returns its info with the bytes
     * copied into buffer. The buffer must have room for the whole frame, or put() throws
     * BufferOverflowException. Returns null when the buffer closes during the wait or the thread
     * is interrupted; in the interrupt case the flag is restored.
     */
    @Nullable
    @Override
    public Decoder.VideoBufferInfo read(@NonNull ByteBuffer buffer) throws IllegalStateException {
        Decoder.VideoBufferInfo consumed = null;
        synchronized (filledQueue) {
            if (!isOpen()) {
                throw new IllegalStateException("Input had already closed or not opened yet");
            }

            Frame filled = null;
            while (isOpen()) {
                // A blocking take() here would hold the monitor and stall the producer, so the
                // loop polls and waits on the monitor instead.
                filled = filledQueue.poll();
                if (filled != null) {
                    // consume one
                    break;
                }

                try {
                    filledQueue.wait();
                } catch (InterruptedException e) {
                    logger.error("Exception:\n", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Rechecked because close() may have run during the wait, in which case nothing is
            // consumed.
            if (isOpen() && filled != null) {
                // consume one
                // immediately recycle to empty queue
                filled.buffer.rewind();
                buffer.clear();
                // Rewinding first copies the whole frame regardless of where the producer left its
                // position; the second rewind leaves the slot's buffer ready for another copy.
                buffer.put(filled.buffer);
                filled.buffer.rewind();
                // Prepare the returned buffer for reading.
                buffer.flip();

                consumed = filled.info;

                // recycle
                emptyQueue.offer(filled);
                // Hint writer that a vacancy is free
                filledQueue.notifyAll();
            }
        }
        return consumed;
    }

    @Override
    public void onFormatChanged(@Nullable Decoder.VideoFormat format) {
        logger.trace("");
        synchronized (filledQueue) {
            // Repeated equal formats are ignored.
            if (Decoder.VideoFormat.equals(this.format, format)) {
                return;
            }
            // Only a change from no format wakes waiters, which releases blocked getFormat()
            // callers; later changes just replace the value.
            boolean changed = (this.format != null);
            this.format = format;
            if (!changed) {
                filledQueue.notifyAll();
            }
        }
    }

    /**
     * Blocks until a slot is free; the frame is dropped if the buffer is closed, closes during the
     * wait, or the thread is interrupted.
     */
    @Override
    public void onFrame(@Nullable Decoder.VideoBufferInfo info, ByteBuffer buffer) {
        synchronized (filledQueue) {
            if (!isOpen()) {
                return;
            }

            // A null info becomes a frame flagged FLAG_END_OF_STREAM, which VideoFramePump treats
            // as the end of input.
            if (info == null) {
                info = new Decoder.VideoBufferInfo(Decoder.FLAG_END_OF_STREAM, 0, 0, 0);
            }
            if (buffer == null) {
                buffer = ByteBuffer.allocate(0);
            }

            Frame vacancy = null;
            while (isOpen()) {
                vacancy = emptyQueue.poll();
                if (vacancy != null) {
                    // take one vacancy
                    break;
                }

                try {
                    filledQueue.wait();
                } catch (InterruptedException e) {
                    logger.error("Exception:\n", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (isOpen() && vacancy != null) {
                vacancy.info = info;
                // With copying on, the slot's previous buffer is reused when it is large enough,
                // so steady-size frames stop allocating once every slot has been filled once.
                vacancy.buffer = copyInput ? copyInto(buffer, vacancy.buffer) : buffer;
                if (filledQueue.offer(vacancy)) {
                    // Hint reader that data arrived
                    filledQueue.notifyAll();
                }
            }
        }
    }

    /**
     * Waiting readers and writers wake, see the closed flag, and return null or drop their frame;
     * the slots are discarded, and open() creates a fresh set.
     */
    @Override
    public void close() {
        logger.trace("+");
        synchronized (filledQueue) {
            opened = false;
            filledQueue.notifyAll();
            // Clearing after notifyAll is fine, because woken threads can only run once this block
            // releases the monitor.
            filledQueue.clear();
            emptyQueue.clear();
        }
        logger.trace("-");
    }

    /**
     * Throws if not open; otherwise blocks until a format arrives, and returns null only if the
     * buffer closes or the thread is interrupted in the meantime.
     */
    @Nullable
    @Override
    public Decoder.VideoFormat getFormat() throws IllegalStateException {
        synchronized (filledQueue) {
            if (!isOpen()) {
                throw new IllegalStateException("Input had already closed or not opened yet");
            }

            while (isOpen() && format == null) {
                try {
                    logger.debug("wait video fmt");
                    filledQueue.wait();
                } catch (InterruptedException e) {
                    logger.error("Exception:\n", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return format;
        }
    }

    /**
     * Counts frames waiting for read(); it is read without the monitor, so it is only a snapshot.
     */
    @IntRange
    public int getQueuedCount() {
        return filledQueue.size();
    }

    /**
     * Adds capacity blank slots with empty buffers; the first frames written replace those
     * buffers.
     */
    @Override
    public void open() {
        logger.trace("");
        synchronized (filledQueue) {
            opened = true;
            for (int i = 0; i < capacity; i++) {
                emptyQueue.offer(new Frame(new Decoder.VideoBufferInfo(), ByteBuffer.allocate(0)));
            }
        }
    }
}
