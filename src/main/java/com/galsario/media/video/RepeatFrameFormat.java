/*
 * Chain stage that stores the given seconds, converted to microseconds, under the
 * repeat-previous-frame-after key of the format passing through. A null format is returned
 * unchanged.
 */
package com.galsario.media.video;

import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.KITKAT)
public class RepeatFrameFormat extends BaseFormatConfig {
    private final static Logger LOG = LoggerFactory.getLogger("ST-Media");

    final int seconds;


    /**
     * @param seconds 指定重複幾秒未送新frame，decoder會自動重複上一個frame
     */
    public RepeatFrameFormat(FormatChain.Provider<MediaFormat> f, int seconds) {
        super(f);
        LOG.trace("");
        this.seconds = seconds;
    }

    @Override
    public MediaFormat transform(@Nullable MediaFormat mediaFormat) {
        if (mediaFormat != null) {
            // The value is set as a long in microseconds, so 3 seconds becomes 3,000,000.
            mediaFormat.setLong("repeat-previous-frame-after", TimeUnit.SECONDS.toMicros(seconds));
        }
        LOG.trace("");
        return mediaFormat;
    }
}
