/*
 * Creates an H.264 ("video/avc") encoder by MIME type, letting the platform pick its preferred
 * codec, hardware or software.
 */
package com.galsario.media.video;

import android.media.MediaCodec;
import android.os.Build;

import androidx.annotation.RequiresApi;

import java.io.IOException;

public class DefaultH264CodecFactory implements CodecFactory {
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public MediaCodec create() throws IOException {
        return MediaCodec.createEncoderByType("video/avc");
    }
}
