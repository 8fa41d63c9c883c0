package com.galsario.media.video;

import java.io.IOException;

public final class HevcSupport {
    /**
     * True only if a decoder for video/hevc can be created. Creation errors count as unsupported.
     */
    public static boolean isSupported() {
        boolean support = false;
        MediaCodecSelector.CodecResult result = null;
        try {
            result = new MediaCodecSelector.DefaultCodecSelector().selectByMime(MediaCodecSelector.MimeTypes.MIME_HEVC);
        } catch (IOException | IllegalArgumentException e) {
            support = false;
        }

        if ( (result != null) && (result.codec != null) ) {
            support = true;
            // The decoder was only made to probe, so it is released at once.
            result.codec.release();
        }
        return support;
    }
}
