/*
 * Builds a video MediaFormat from values fixed at construction: mime, size, frame rate, bit rate
 * and key-frame interval, with the color format set for Surface input.
 */
package com.galsario.media.video;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class ConfigurableFormatFactory extends BaseFormatConfig {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");
    final String mime;
    final int width;
    final int height;
    final int frameRate;
    final int bitRate;
    final int iFrameInterval;

    public ConfigurableFormatFactory(String mime, int width, int height, int frameRate, int bitRate, int iFrameInterval) {
        this.mime = mime;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        this.iFrameInterval = iFrameInterval;
    }

    @Override
    public MediaFormat transform(@Nullable MediaFormat format) {
        // The format argument is not read; every call returns a new format built only from the
        // stored fields.
        final MediaFormat result = MediaFormat.createVideoFormat(mime, width, height);
        result.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        result.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);

        // The I-frame interval is expressed in seconds.
        result.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        // COLOR_FormatSurface declares that frames arrive through an input Surface rather than
        // byte buffers.
        result.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        return result;
    }
}
