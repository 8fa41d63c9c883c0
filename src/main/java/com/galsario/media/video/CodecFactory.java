/*
 * Supplies MediaCodec instances on demand; the nested enum labels software versus hardware
 * encoding.
 */
package com.galsario.media.video;

import android.media.MediaCodec;

import java.io.IOException;

public interface CodecFactory {

    enum CodecType {
        SW, // software encoding
        HW, // hardware encoding
    }

    MediaCodec create() throws IOException;
}
