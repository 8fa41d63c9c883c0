/*
 * Declares the calls a video encoding controller accepts: start, pause, resume and stop; size
 * limits; the video source; codec type, quality, bitrate and frame rate; configuration changes;
 * and a query for the current encode size.
 */
package com.galsario.m360.video;

import android.content.res.Configuration;
import android.graphics.Point;

import androidx.annotation.NonNull;

import com.galsario.media.video.CodecFactory;
import com.galsario.media.video.VideoEncoder;
import com.galsario.media.video.VideoSourceBase;

public interface VideoController {
    void stop();

    void pause();

    void resume();

    void setMaxSize(Point maxSize);

    void setDisplaySize(Point size);

    void start(VideoEncoder.FrameListener frameListener);

    void setVideoSource(VideoSourceBase videoManager);

    void setQuality(int quality);

    void setBitrate(int bitrate);

    void setCodecType(CodecFactory.CodecType type);

    void setFrameRate(final int mFrameRate);

    Point getEncodeSize();

    void onConfigurationChanged(@NonNull Configuration newConfig);
}
