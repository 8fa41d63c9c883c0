/*
 * Base for processors built on an AudioSource. process forwards to the subclass's onProcess, and
 * release calls onRelease and then clears the DataSink. Subclasses therefore get null from
 * getCallback before setCallback and after release.
 */
package com.galsario.media;

public abstract class MediaProcessor {
    private final AudioSource config;
    private DataSink callback;

    public MediaProcessor(AudioSource config) {
        this.config = config;
    }

    protected AudioSource getConfig() {
        return config;
    }

    protected DataSink getCallback() {
        return callback;
    }

    public void setCallback(DataSink callback) {
        this.callback = callback;
    }

    protected abstract boolean onProcess(int sampleRate, int sampleBits, int sampleCount, int channels)
            throws IllegalArgumentException, UnsupportedOperationException;

    protected abstract void onRelease();

    public boolean process(int sampleRate, int sampleBits, int sampleCount, int channels)
            throws IllegalArgumentException, UnsupportedOperationException {
        return onProcess(sampleRate, sampleBits, sampleCount, channels);
    }

    public void release() {
        onRelease();
        this.callback = null;
    }
}
