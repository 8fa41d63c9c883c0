/*
 * Converts between a packed 64-bit time and a millisecond count. In the packed form, the upper 32
 * bits hold seconds and the lower 32 bits hold a fraction of a second in units of 1/2^32.
 */
package com.galsario.m360;

public class Timestamp {
    private long seconds;
    private long millis;
    private long totalMillis;

    private long packed;

    public long getMillis() {
        return millis;
    }

    public long getPacked() {
        return packed;
    }

    public long getSeconds() {
        return seconds;
    }

    public long getTotalMillis() {
        return totalMillis;
    }

    private void setMillis(long millis) {
        this.millis = millis;
    }

    private void setSeconds(long seconds) {
        this.seconds = seconds;
    }

    /**
     * Example: seconds 5 and fraction 0x80000000 give millis 500 and totalMillis 5500. A fraction
     * just below 2^32 rounds up to 1000, so millis ranges from 0 to 1000.
     */
    public Timestamp setPacked(long packed) {
        this.packed = packed;
        seconds = packed >>> 32 & (1L << 32) - 1L;
        millis = packed & (1L << 32) - 1L;
        int wholeMillis = (int) Math.round(millis * 1000.0 / (1L << 32));
        millis = wholeMillis;
        totalMillis = seconds * 1000L + wholeMillis;
        return this;
    }

    /**
     * Here millis ends up holding the 32-bit fraction, not milliseconds: 5500 gives seconds 5 and
     * millis 2147483648, and packed is 5 shifted left by 32, ORed with that fraction.
     */
    public Timestamp setTotalMillis(long wholeMillis) {
        totalMillis = wholeMillis;
        seconds = wholeMillis / 1000L;
        millis = wholeMillis % 1000L * (1L << 32) / 1000L;
        packed = (seconds << 32) | millis;
        return this;
    }
}
