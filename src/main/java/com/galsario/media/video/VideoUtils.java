package com.galsario.media.video;

/**
 * The height caps pair with the pixel caps so a portrait frame with few pixels still lands in a
 * higher tier.
 */
public final class VideoUtils {
    /** Pixels for 1920x1088 resolution **/
    public static final int kPixel1080 = 2088960;
    // The height limit for 1080p resolution
    public static final int kMinDimension1080 = 1088;

    /** Pixels for 1280x720 resolution **/
    public static final int kPixel720 = 921600;
    // The height limit for 720p resolution
    public static final int kMinDimension720 = 720;
}
