/*
 * The strategy VideoEncoderBase holds as its rate control.
 */
package com.galsario.media.video;

/**
 * Picks the encoder's bitrate, in bits per second, for a frame size.
 */
public interface BitrateSelector {
    int selectBitrate(int width, int height);
}
