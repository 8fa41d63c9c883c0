/*
 * Hands video frames from a producer to a consumer through a single slot, so each frame must be
 * read before the next one can be written. onFrame() blocks while the slot holds a frame, then
 * stores the new one and marks the slot full. read() blocks while the slot is empty, copies the
 * frame into the caller's buffer and frees the slot. The open flag, the slot and the format are
 * guarded by one lock object, whose wait/notifyAll wakes the other side. close() wakes everyone
 * and empties the slot.
 */
package com.galsario.media.video;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleSlotVideoFrameChannel implements VideoFrameSink, VideoFrameSource {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");
    /**
     * Debug switch for the dump code in read() and onFrame(); those paths seek to ten bytes before
     * the end, so they assume frames of at least 10 bytes.
     */
    private static boolean dumpBuffers = false;

    /**
     * These slot contents are meaningful only while slotFree is false.
     */
    private volatile Decoder.VideoBufferInfo info;
    private volatile ByteBuffer buffer;
    /**
     * Survives close(), so a reopened channel reports the last format at once.
     */
    private volatile Decoder.VideoFormat format;

    private boolean opened;
    /**
     * True while no unread frame is held; read() waits while it is true and onFrame() waits while
     * it is false.
     */
    private boolean slotFree = true;
    /**
     * A zero-length array used only as the monitor.
     */
    private final byte[] lock = new byte[0];
    /**
     * When false, the slot keeps the producer's buffer itself, so the producer must leave it
     * unchanged until read() has copied it.
     */
    private final boolean copyInput;

    public SingleSlotVideoFrameChannel(boolean copyInput) {
        this.copyInput = copyInput;
    }

    /**
     * Copies src from position 0 to its limit into the slot's own buffer, growing that buffer when
     * src's capacity is larger; e.g. src capacity 4096 with limit 1000 gives a 4096-byte buffer
     * with limit 1000. It is called only while the slot is free, so the previous frame has already
     * been copied out and reusing the buffer loses nothing.
     */
    private ByteBuffer copyInto(ByteBuffer src) {
        if (src == null) {
            return buffer;
        }

        final int capacity = src.capacity();
        if (buffer == null || buffer.capacity() < capacity) {
            buffer = ByteBuffer.allocate(capacity);
        }

        // Prepare the destination buffer for writing.
        src.rewind();
        buffer.clear();

        buffer.put(src);

        // Prepare the returned buffer for reading.
        src.rewind();
        buffer.flip();

        return buffer;
    }

    private void resetState() {
    }

    private boolean isOpen() {
        return opened;
    }

    /**
     * Throws if not open; otherwise blocks until a frame is stored, copies it into buffer (which
     * must have room for it) and returns its info. Returns null if the channel closes or the
     * thread is interrupted while waiting.
     */
    @Nullable
    @Override
    public Decoder.VideoBufferInfo read(@NonNull ByteBuffer buffer) throws IllegalStateException {
        Decoder.VideoBufferInfo consumed = null;
        synchronized (lock) {
            if (!isOpen()) {
                throw new IllegalStateException("Input had already closed or not opened yet");
            }

            // wait for filled
            while (isOpen() && slotFree) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    logger.error("Exception:\n", e);
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // Rechecked because close() may have emptied the slot during the wait.
            if (isOpen() && !slotFree) {
                // consume one frame
                consumed = info;
                if (dumpBuffers) {
                    logger.trace("");
                    this.buffer.rewind();
                    byte[] byteFrames = new byte[this.buffer.remaining()];
                    this.buffer.get(byteFrames);
                    logger.debug("dump read buffer:\n{}", byteFrames);
                    byte[] lastTenBytes = new byte[10];
                    this.buffer.rewind();
                    this.buffer.position(byteFrames.length - lastTenBytes.length);
                    this.buffer.get(lastTenBytes);
                    logger.info("dump the last ten bytes:{}", lastTenBytes);
                }
                // Rewinding first copies the whole frame regardless of where the stored buffer's
                // position was left.
                this.buffer.rewind();
                buffer.clear();
                buffer.put(this.buffer);
                this.buffer.rewind();
                // Prepare the returned buffer for reading.
                buffer.flip();
                slotFree = true;

                // notify writer that slot become free
                lock.notifyAll();
            }
        }
        return consumed;
    }

    @Override
    public void onFormatChanged(@Nullable Decoder.VideoFormat format) {
        logger.trace("");
        synchronized (lock) {
            // Repeated equal formats are ignored.
            if (Decoder.VideoFormat.equals(this.format, format)) {
                return;
            }
            // Only a change from no format wakes waiters, which releases blocked getFormat()
            // calls; later changes just replace the value.
            boolean changed = (this.format != null);
            this.format = format;
            if (!changed) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Blocks while the previous frame is unread; the new frame is dropped if the channel is
     * closed, closes during the wait, or the thread is interrupted.
     */
    @Override
    public void onFrame(@Nullable Decoder.VideoBufferInfo info, ByteBuffer buffer) {
        synchronized (lock) {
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

            // wait for free slot
            while (isOpen() && !slotFree) {
                try {
                    logger.debug("wait consumer");
                    lock.wait();
                } catch (InterruptedException e) {
                    logger.trace("");
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // has free frame
            if (isOpen() && slotFree) {
                this.info = info;
                // Copying detaches the stored frame from the producer's buffer, which the producer
                // may then reuse as soon as this method returns.
                this.buffer = copyInput ? copyInto(buffer) : buffer;
                if (dumpBuffers) {
                    logger.trace("");
                    this.buffer.rewind();
                    byte[] byteFrames = new byte[this.buffer.remaining()];
                    this.buffer.get(byteFrames);
                    logger.debug("dump write buffer:\n{}", byteFrames);
                    byte[] lastTenBytes = new byte[10];
                    this.buffer.rewind();
                    this.buffer.position(byteFrames.length - lastTenBytes.length);
                    this.buffer.get(lastTenBytes);
                    logger.info("dump the last ten bytes:{}", lastTenBytes);
                }
                slotFree = false;

                // notify reader that data arrived
                lock.notifyAll();
            }
        }
    }

    /**
     * Wakes every waiter, which then sees the closed flag and returns without data, and discards
     * any stored frame so that a reopened channel starts empty.
     */
    @Override
    public void close() {
        logger.trace("+");
        synchronized (lock) {
            opened = false;
            lock.notifyAll();
            this.info = null;
            // Dropping the buffer means the first copy after reopening allocates a fresh one.
            this.buffer = null;
            slotFree = true;
        }
        logger.trace("-");
    }

    @Nullable
    @Override
    public Decoder.VideoFormat getFormat() throws IllegalStateException {
        synchronized (lock) {
            if (!isOpen()) {
                throw new IllegalStateException("Input had already closed or not opened yet");
            }

            while (isOpen() && format == null) {
                try {
                    logger.debug("wait video fmt");
                    lock.wait();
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
     * Returns 0 or 1 and is read without the lock, so it is only a snapshot.
     */
    @IntRange
    public int getFrameCount() {
        return slotFree ? 0 : 1;
    }

    /**
     * Only sets the flag; the slot starts free, and close() leaves it free.
     */
    @Override
    public void open() {
        logger.trace("");
        synchronized (lock) {
            opened = true;
        }
    }
}
