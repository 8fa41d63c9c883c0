/*
 * A static helper that asks a MediaCodec instance for its video limits for one mime type and then
 * releases it.
 */
package com.galsario.m360.video;

import android.graphics.Point;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;

/**
 * Reads what a codec can do.
 */
public final class CodecUtils {
    private CodecUtils() {
    }

    public static final class CodecSelector {
        private CodecSelector() {
        }

        /**
         * The codec's video capabilities for mime, with its largest width and height written into
         * outMax. The codec is released, since nothing else holds it.
         */
        public static MediaCodecInfo.VideoCapabilities select(MediaCodec codec, String mime, Point outMax) {
            try {
                final MediaCodecInfo.VideoCapabilities caps =
                        codec.getCodecInfo().getCapabilitiesForType(mime).getVideoCapabilities();
                // getUpper of each supported range gives the largest width and the largest height,
                // each taken independently of the other.
                outMax.set(caps.getSupportedWidths().getUpper(), caps.getSupportedHeights().getUpper());
                return caps;
            } finally {
                codec.release();
            }
        }
    }
}
