/*
 * Holds an immutable description of one tone: frequency in hertz, duration in milliseconds and a
 * volume factor. The volume is clamped into 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0.0, while
 * frequency and duration are stored unchecked.
 */
package com.galsario.media;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SineTone {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private final float volume;
    private final int durationMillis;
    private final int frequencyHz;

    public SineTone(int frequencyInHz, int durationInMillis) {
        this(frequencyInHz, durationInMillis, 1.0f);
    }

    public SineTone(int frequencyInHz, int durationInMillis, float volume) {
        LOG.trace("");
        this.frequencyHz = frequencyInHz;
        this.durationMillis = durationInMillis;
        this.volume = Math.max(0.0f, Math.min(1.0f, volume));
    }

    public int getDurationMillis() {
        return durationMillis;
    }

    public int getFrequencyHz() {
        return frequencyHz;
    }

    public float getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return "SineTone{" +
                "frequencyHz=" + frequencyHz +
                ", durationMillis=" + durationMillis +
                ", volume=" + volume +
                '}';
    }
}
