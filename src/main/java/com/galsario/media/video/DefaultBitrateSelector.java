/*
 * Picks a bitrate from a frame's width and height in three tiers: 2, 4 or 16 million. The tiers
 * are tested in order, and the first one that matches wins.
 */
package com.galsario.media.video;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBitrateSelector implements BitrateSelector {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    @Override
    public int selectBitrate(int width, int height) {
        logger.trace("+");

        int pixelSum = width * height;

        int bitrate;
        // A tier applies only when both the pixel count and the height are within its limits, so a
        // frame under the pixel limit but taller than the height limit moves up a tier.
        if ((pixelSum <= VideoUtils.kPixel720) && (height <= VideoUtils.kMinDimension720)) {
            bitrate = 2000000;
        } else if ((pixelSum <= VideoUtils.kPixel1080) && (height <= VideoUtils.kMinDimension1080)) {
            bitrate = 4000000;
        } else {
            bitrate = 16000000;
        }

        logger.trace("-");

        return bitrate;
    }
}
