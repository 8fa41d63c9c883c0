/*
 * Abstract base for chain stages that transform a MediaFormat. It can be built with or without a
 * preceding provider passed to the superclass, and it also defines the AVC and HEVC MIME strings.
 */
package com.galsario.media.video;

import android.media.MediaFormat;

public abstract class BaseFormatConfig extends FormatChain.Provider.TransformingProvider<MediaFormat> {

    public static final String MIME_AVC = "video/avc";
    public static final String MIME_HEVC = "video/hevc";

    public BaseFormatConfig() {
        super();
    }

    public BaseFormatConfig(FormatChain.Provider<MediaFormat> f) {
        super(f);
    }

}
