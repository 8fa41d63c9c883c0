/*
 * An abstract encoder that holds three collaborators set through its setters: the sink for encoded
 * frames, the bitrate selector and the capture source. Subclasses supply the start in
 * onFrameParams, the shutdown in onFlush, and key-frame requests.
 */
package com.galsario.media.video;

/**
 * An encoder fed from a capture source: the frame parameters start it, a flush drains and stops
 * it. Encoded output goes to the frame sink, and the bitrate comes from the rate control.
 */
public abstract class VideoEncoderBase {
    protected EncodedFrameSink frameSink;
    protected BitrateSelector rateControl;
    protected CaptureSource captureSource;

    public abstract void onFrameParams(int width, int height, int frameRate);

    public abstract void onFlush();

    public abstract VideoEncoderBase requestKeyFrame();

    public void setFrameSink(EncodedFrameSink frameSink) {
        this.frameSink = frameSink;
    }

    public void setRateControl(BitrateSelector rateControl) {
        this.rateControl = rateControl;
    }

    public void setCaptureSource(CaptureSource captureSource) {
        this.captureSource = captureSource;
    }
}
