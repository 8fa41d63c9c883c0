package com.galsario.m360;

import com.galsario.m360.service.AirplayBean;

/**
 * start and stop control a probe run in the background, while execute blocks until the probe
 * finishes.
 */
public interface ProbeTask {
    void start();

    void stop();

    /**
     * Run a probe on the calling thread (blocking call).
     * The result is also reported to the probe callback.
     *
     * @return the discovered AirplayBean, or null if none was found.
     */
    AirplayBean execute();
}
