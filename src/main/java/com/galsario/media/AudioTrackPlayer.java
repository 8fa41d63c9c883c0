/*
 * Plays PCM audio through an Android AudioTrack in streaming mode by filling in the AudioPlayer
 * hooks. doOpen turns the configured format into a track, doWrite pushes each frame's bytes with
 * blocking writes, doSetPaused pauses or flushes and resumes, and doClose stops and releases the
 * track. AudioPlayer calls these hooks while holding its monitor, and getAudioSessionId takes that
 * same lock.
 */
package com.galsario.media;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class    AudioTrackPlayer extends AudioPlayer {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private AudioTrack track;

    private byte[] scratchBuffer;

    @Override
    protected void doClose(boolean waitFinish) {

        // Failures from stop or release are only logged, so AudioPlayer still marks the player as
        // closed afterwards.
        try {
            if (track != null) {
                track.stop();
                track.release();
            }
        } catch (Exception e) {
            LOG.warn("Exception:", e);
        }
    }

    @Override
    protected void doWrite(@NonNull MediaFrame frame, @NonNull ByteBuffer buffer) {
        // A frame that reports zero or negative size is skipped without touching the track.
        if (frame.size <= 0) {
            LOG.warn("exit for buffer invalid");
            return;
        }

        try {
            // play is called before every write, so playback starts with the first frame after
            // open; write then reads frame.size bytes from frame.offset and blocks until all of
            // them are queued.
            track.play();
            ((Buffer) buffer).position(frame.offset);
            track.write(buffer, frame.size, AudioTrack.WRITE_BLOCKING);
        } catch (Exception e) {
            LOG.warn("Exception:", e);
            // write already holds the AudioPlayer monitor on this thread, so the reentrant close
            // proceeds, clears opened, and later frames are dropped by write.
            close();
        }
    }

    @Override
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    protected void doOpen(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        // Exactly two channels gives stereo; any other count, 1 or 6 for example, is played as
        // mono.
        final int channelConfig = numChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int audioFormat;
        // 16 bits maps to 16-bit PCM and 32 bits to float PCM; any other sample size falls back to
        // 8-bit PCM.
        switch (sampleBits) {
            case 16:
                audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                break;
            case 32:
                audioFormat = AudioFormat.ENCODING_PCM_FLOAT;
                break;
            default:
                audioFormat = AudioFormat.ENCODING_PCM_8BIT;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);

        // getMinBufferSize returns a negative error code for parameters it rejects, so a size is
        // estimated instead: 960-sample frames in 16-bit stereo give max(960, 480) * 2 * 2 * 8 =
        // 30720 bytes.
        if (minBufferSize <= 0) {
            int bufferSizeInFrames = Math.max(frameSize, 480);
            minBufferSize = bufferSizeInFrames * (sampleBits / 8) * numChannels * 8;
        }
        // The track is given twice the minimum, which is 61440 bytes in that example.
        final int bufferSize = minBufferSize * 2;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                track = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build())
                        .setAudioFormat(new AudioFormat.Builder()
                                .setSampleRate(sampleRate)
                                .setEncoding(audioFormat)
                                .setChannelMask(channelConfig)
                                .build())
                        .setBufferSizeInBytes(bufferSize)
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .build();
            } else {
                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, bufferSize, AudioTrack.MODE_STREAM);
            }
        } catch (IllegalArgumentException e) {
            // The parameters are rethrown with the cause so a rejected format can be identified
            // from the message.
            throw new IllegalArgumentException("Failed to create AudioTrack (" + sampleRate + "," + sampleBits + "," + frameSize + "," + numChannels + "," + bufferSize + ")", e);
        }
    }

    @Override
    protected void doSetPaused(boolean paused) {
        try {
            if (track != null) {
                if (paused) {
                    track.pause();
                } else {
                    // Resuming discards any data still queued in the track before playing again.
                    track.flush();
                    track.play();
                }
            }
        } catch (Exception e) {
            LOG.warn("Exception:", e);
        }
    }

    public synchronized  int getAudioSessionId() {
        if (track != null) {
            return track.getAudioSessionId();
        } else {
            // Zero is returned while no track has been created.
            return 0;
        }
    }
}
