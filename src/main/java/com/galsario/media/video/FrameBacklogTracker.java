/*
 * Sits in the encoder's output chain. onFrameQueued counts each frame sent into the encoder,
 * onFrame counts each frame that comes out, and the difference is the backlog reported to the
 * listener.
 */
package com.galsario.media.video;

import java.nio.ByteBuffer;

/**
 * Passes the encoder's output on and counts the frames drawn into the encoder that have not come
 * out yet, telling its listener each time the count changes.
 */
public class FrameBacklogTracker extends ForwardingFrameSink implements VideoEncoder.FrameListener {
    private BacklogListener listener;
    private int backlog;

    public interface BacklogListener {
        void onBacklogChanged(FrameBacklogTracker tracker, int count);
    }

    public FrameBacklogTracker(VideoEncoder.FrameListener next) {
        super(next);
    }

    public void setListener(BacklogListener listener) {
        this.listener = listener;
    }

    public synchronized void reset() {
        backlog = 0;
    }

    public void onFrameQueued() {
        changeBy(1);
    }

    @Override
    public void onFrame(ByteBuffer buffer, long presentationTimeUs, int flags) {
        // The frame is forwarded before the count drops.
        super.onFrame(buffer, presentationTimeUs, flags);
        changeBy(-1);
    }

    private void changeBy(int delta) {
        final int count;
        synchronized (this) {
            // Clamped at 0, so output with no matching queue call, or output after reset, cannot
            // make the count negative.
            backlog = Math.max(0, backlog + delta);
            count = backlog;
        }
        // The listener is called outside the lock, so it can call back into the tracker without
        // deadlocking.
        if (listener != null) {
            listener.onBacklogChanged(this, count);
        }
    }
}
