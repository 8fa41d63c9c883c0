/*
 * Adapts a playback delay from the gap between consecutive presentation timestamps. Callers call
 * reset, feed update and read getDelay. stop makes update a no-op until the next reset.
 */
package com.galsario.m360;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JitterEstimator {
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private final int initialDelay;
    private final int maxDelay;
    private final int lowThreshold = 100;
    private final int highThreshold = 200;
    private int minSeen;
    private int maxSeen;
    private int delay;
    private long lastJitter = 0;
    private boolean stopped = false;

    public int getDelay() {
        return delay;
    }

    /**
     * Thresholds are fractions of initialDelay. Above 20% the delay jumps to maxDelay. Between 10%
     * and 20%, a shrinking gap moves delay halfway to minSeen if that is larger, otherwise to
     * initialDelay, and records it as minSeen; a growing gap moves it halfway to maxSeen or
     * maxDelay and records maxSeen. Example: initialDelay 500, maxDelay 1000, delay 500, maxSeen
     * 0, lastJitter 40, with a gap of 60 (over 50, under 100, growing) gives (1000 + 500) / 2 =
     * 750.
     */
    public synchronized void update(long prevPts, long pts, long sysPts) {
        float delayMs;

        if (stopped == true) {
            log.debug("had already stopped");
            return;
        }

        long jitter = pts - prevPts;
        delayMs = jitter;

        if (delayMs > (float) (initialDelay * highThreshold) / 1000.0f) {
            delay = maxDelay;
            minSeen = maxSeen = maxDelay;
        } else if (delayMs > (float) (initialDelay * lowThreshold) / 1000.0f) {
            if (jitter < lastJitter) {
                if (minSeen > delay) {
                    delay = (int) (((float) (minSeen + delay) / 2.0f) + 0.5f);
                } else {
                    delay = (int) (((float) (initialDelay + delay) / 2.0f) + 0.5f);
                }
                minSeen = delay;
            } else {
                if (maxSeen > delay) {
                    delay = (maxSeen + delay) / 2;
                } else {
                    delay = (maxDelay + delay) / 2;
                }
                maxSeen = delay;
            }
        } else {
            if (jitter <= lastJitter) {
                if (minSeen > delay) {
                    delay = (int) (((float) (minSeen + delay) / 2.0f) + 0.5f);
                } else {
                    delay = (int) (((float) (initialDelay + delay) / 2.0f) + 0.5f);
                }
                minSeen = delay;
            }
        }
        lastJitter = jitter;
    }


    /**
     * delay starts at 0 and becomes initialDelay only when reset is called.
     */
    public JitterEstimator(int theInitialDelay, int theMaxDelay) {
        initialDelay = theInitialDelay;
        maxDelay = theMaxDelay;
    }

    public synchronized JitterEstimator reset() {
        delay = initialDelay;
        this.stopped = false;
        return this;
    }

    public synchronized void stop() {
        stopped = true;
    }


}
