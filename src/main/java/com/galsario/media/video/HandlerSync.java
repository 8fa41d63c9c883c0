/*
 * Blocks the caller until a handler has run a marker runnable posted to it, so work queued on that
 * handler before the marker has run.
 */
package com.galsario.media.video;

import android.os.Handler;

public class HandlerSync {
    public static class SyncRunnable implements Runnable {
        private boolean done = false;

        public synchronized void await() {
            // done is checked under the monitor, so a marker that already ran returns at once
            // instead of waiting forever.
            if (!done) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public synchronized void run() {
            done = true;
            notifyAll();
        }
    }

    public static void postAndWait(Handler handler) {
        final SyncRunnable r = new SyncRunnable();
        handler.post(r);
        r.await();
    }

}
