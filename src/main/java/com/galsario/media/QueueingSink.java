/*
 * Decouples a producer from the downstream sink. write copies each frame's bytes into a new heap
 * buffer and queues it. A worker thread launched by start takes items in order and forwards them
 * to the next sink. stop interrupts and joins the worker, then clears the queue, discarding
 * pending items. With a positive capacity, write first discards the oldest queued items until
 * there is room, so a slow consumer loses old data instead of blocking the producer.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueingSink extends DataSink.DelegatingSink {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    static class QueuedItem {
        public final MediaFrame frame;
        public final ByteBuffer data;

        public QueuedItem(MediaFrame frame, ByteBuffer data) {
            this.frame = frame;
            this.data = data;
        }
    }

    private BlockingQueue<QueuedItem> queue;
    private int capacity = -1;
    private Thread thread;

    public QueueingSink(DataSink next) {
        super(next);
        LOG.trace("");
        queue = new LinkedBlockingQueue<QueuedItem>();
    }

    public QueueingSink(DataSink next, int capacity) {
        super(next);
        this.capacity = capacity;
        queue = new LinkedBlockingQueue<QueuedItem>();
    }

    @Override
    public void write(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {

        // A capacity of zero or less, including the default -1, means the queue is unbounded.
        if (capacity > 0) {
            try {
                while (queue.size() >= capacity) {
                    queue.take();
                }
            } catch (InterruptedException e) {
                LOG.warn("Failed to take item from the queue - {}", e.getMessage());
            }
        }

        // The copy lets the caller reuse its buffer as soon as write returns. It copies from
        // position zero up to the source's limit and rewinds the source again afterwards; the
        // MediaFrame object itself is queued as given.
        ByteBuffer copy = ByteBuffer.allocate(data.capacity());
        data.rewind();
        copy.put(data);
        data.rewind();
        copy.flip();

        try {
            queue.put(new QueuedItem(frame, copy));
        } catch (InterruptedException e) {
            LOG.warn("Failed to insert item to the queue - {}", e.getMessage());
        }
    }

    public void start() {
        LOG.trace("");

        // Restarting first stops the earlier worker, which also empties the queue.
        if (thread != null) {
            LOG.warn("Thread has been started!");
            stop();
        }

        thread = new Thread(worker, "SinkWorker");
        thread.start();
    }

    public void stop() {
        LOG.trace("");

        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                LOG.warn("Failed to join thread - {}", e.getMessage());
            }
            thread = null;
        }

        queue.clear();
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    private final Runnable worker = new Runnable() {
        @Override
        public void run() {

            try {
                while (!Thread.currentThread().isInterrupted()) {
                    QueuedItem item = queue.take();
                    if (item == null)
                        continue;

                    QueueingSink.super.write(item.frame, item.data);
                }
            } catch (InterruptedException e) {
                LOG.warn("Failed to take item from the queue - {}", e.getMessage());
            }
        }
    };
}
