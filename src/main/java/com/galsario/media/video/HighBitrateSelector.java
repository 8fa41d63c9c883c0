/*
 * Picks a bitrate from a frame's width and height in three tiers: 2, 5 or 25 million. The upper
 * two tiers are higher than in the default selector.
 */
package com.galsario.media.video;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HighBitrateSelector implements BitrateSelector {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    @Override
    public int selectBitrate(int width, int height) {
        logger.trace("+");

        int bitrate;
        int pixelSum = width * height;
        // Both the pixel count and the height must be within a tier's limits; if either is over,
        // the next tier is checked.
        if ((pixelSum <= VideoUtils.kPixel720) && (height <= VideoUtils.kMinDimension720)) {
            bitrate = 2000000;
        } else if ((pixelSum <= VideoUtils.kPixel1080) && (height <= VideoUtils.kMinDimension1080)) {
            bitrate = 5000000;
        } else {
            bitrate = 25000000;
        }

        logger.trace("-");

        return bitrate;
    }
}
