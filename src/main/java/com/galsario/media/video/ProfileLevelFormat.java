/*
 * Chain stage that writes a fixed codec profile and level, both MediaCodecInfo.CodecProfileLevel
 * values, into the MediaFormat passing through it. A null format is returned unchanged.
 */
package com.galsario.media.video;

import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.M)
public class ProfileLevelFormat extends BaseFormatConfig {
    private final static Logger LOG = LoggerFactory.getLogger("ST-Media");

    final int profile;
    final int level;


    /**
     * @param f 前一階段做設定
     * @param profile 為MediaCodecInfo.CodecProfileLevel的數值
     * @param level 為MediaCodecInfo.CodecProfileLevel的數值
     */
    public ProfileLevelFormat(FormatChain.Provider<MediaFormat> f, int profile, int level) {
        super(f);
        LOG.trace("");
        this.profile = profile;
        this.level = level;
    }

    @Override
    public MediaFormat transform(@Nullable MediaFormat mediaFormat) {
        if (mediaFormat != null) {
            // setInteger replaces existing entries, so this overrides any profile or level set by
            // an earlier stage.
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, profile);
            mediaFormat.setInteger(MediaFormat.KEY_LEVEL, level);
        }
        LOG.trace("");
        return mediaFormat;
    }
}
