/*
 * Encodes PCM frames to FLAC with Android's MediaCodec on API 29 and above, and passes the encoded
 * frames to the next sink. onOpen creates and starts the codec. The first onInput call starts a
 * thread that drains output and saves the codec-specific data from the output format, which
 * getCodecConfig hands to other threads. stopCodec interrupts and joins that thread before it
 * stops and releases the codec. On older SDKs, onOpen, onInput and stopCodec only log a warning.
 */
package com.galsario.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlacEncoder extends AbstractAudioCodec {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");
    private MediaCodec codec;
    private Thread encodeThread;
    /**
     * Written by the drain thread and read by getCodecConfig from any thread, and volatile makes
     * each new array visible. It is null until the codec reports its output format, and stopCodec
     * does not clear it.
     */
    private volatile byte[] codecConfig;

    public FlacEncoder(DataSink sink) {
        super(sink);
    }

    @ChecksSdkIntAtLeast(
        api = 24
    )
    private boolean isCodecSupported() {
        // Only API 29 and above count as supported.
        return Build.VERSION.SDK_INT >= 29;
    }

    private void reportError(Throwable e) {
        LOG.error("error:\n", e);
        if (this.getSink() != null) {
            this.getSink().write(MediaFrame.fromError(e), ByteBuffer.allocate(0));
        }

    }

    @Override
    protected void stopCodec() {
        LOG.info("+");
        if (this.isCodecSupported()) {
            // The thread is joined before the codec is released, so its drain loop cannot touch a
            // released codec. The loop rechecks the interrupt flag after each dequeue of at most
            // 100 ms.
            if (this.encodeThread != null) {
                this.encodeThread.interrupt();

                try {
                    this.encodeThread.join();
                } catch (InterruptedException e) {
                    LOG.warn("");
                }

                this.encodeThread = null;
            }

            if (this.codec != null) {
                try {
                    this.codec.stop();
                    this.codec.release();
                } catch (Exception e) {
                    LOG.error("close ex:{}", e.getMessage());
                }

                // Set to null even when stop or release threw, so a later onOpen builds a fresh
                // codec.
                this.codec = null;
            }
        } else {
            LOG.warn("current sdk version is not support MediaCodec of FLAC!");
        }

        LOG.info("-");
    }

    @Override
    protected void onInput(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        int inputBufferId;
        if (!this.isCodecSupported()) {
            LOG.warn("current sdk version is not support MediaCodec of FLAC!");
        } else if (this.codec == null) {
            LOG.error("illegal state, codec is not init!");
        } else {
            // Started on the first input and bound to the codec that exists at that point.
            if (this.encodeThread == null) {
                this.encodeThread = new FlacEncodeThread(this.codec);
                this.encodeThread.start();
            }

            try {
                // Waits at most 100 ms for an input buffer. If none becomes free, this frame is
                // not queued and nothing is reported.
                inputBufferId = this.codec.dequeueInputBuffer(100000L);
                if (inputBufferId >= 0) {
                    data.position(frame.offset);
                    data.limit(frame.offset + frame.size);
                    ByteBuffer inputBuffer = this.codec.getInputBuffer(inputBufferId);
                    inputBuffer.clear();
                    inputBuffer.put(data);
                    // End-of-stream flag 4 comes back on an output buffer, and the drain thread
                    // then sends FLAG_END on to the sink.
                    this.codec.queueInputBuffer(inputBufferId, 0, frame.size, frame.timestamp, frame.flags == MediaFrame.FLAG_END ? 4 : 0);
                }
            } catch (Exception e) {
                this.reportError(e);
            }
        }

    }

    @Override
    protected void onOpen(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        LOG.info("+");
        if (this.isCodecSupported()) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/flac", sampleRate, numChannels);
            format.setInteger("bitrate", 64000);
            // 32-bit samples are declared as float PCM, Android's encoding value 4. Other depths
            // leave pcm-encoding unset.
            if (32 == sampleBits) {
                format.setInteger("pcm-encoding", 4);
            }

            try {
                String codecType = "audio/flac";
                this.codec = MediaCodec.createEncoderByType(codecType);
                this.codec.configure(format, null, null, 1);
                this.codec.start();
            } catch (Exception e) {
                LOG.error("create MediaCodec of Opus failed!\n", e);
            }
        } else {
            LOG.warn("current sdk version is not support MediaCodec of FLAC!");
        }

        LOG.info("-");
    }

    @Nullable
    public byte[] getCodecConfig() {
        return this.codecConfig;
    }

    private class FlacEncodeThread extends Thread {
        private final MediaCodec codec;

        public FlacEncodeThread(MediaCodec codec) {
            super("FLAC-Encoder-Thread");
            this.codec = codec;
        }

        @Override
        public void run() {
            LOG.info("+");
            // The support check repeats here, so on an older SDK the thread would end at once.
            if (FlacEncoder.this.isCodecSupported()) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                while(!Thread.currentThread().isInterrupted()) {
                    try {
                        int outputBufferId = this.codec.dequeueOutputBuffer(info, 100000L);
                        // Output format changed: keep the codec-specific data
                        if (outputBufferId == -2) {
                            MediaFormat mf = this.codec.getOutputFormat();
                            // Copies capacity() bytes of csd-0 into a new array, then publishes it
                            // with one volatile write.
                            ByteBuffer byteBuffer = mf.getByteBuffer("csd-0");
                            final byte[] config = new byte[byteBuffer.capacity()];
                            byteBuffer.get(config);
                            FlacEncoder.this.codecConfig = config;
                        } else if (outputBufferId >= 0) {
                            ByteBuffer encodedBuffer = this.codec.getOutputBuffer(outputBufferId);
                            if (encodedBuffer != null) {
                                // The position is reset to 0 because the frame passed to the sink
                                // describes the data as offset 0 and size info.size.
                                encodedBuffer.position(0);
                            }

                            DataSink sink = FlacEncoder.this.getSink();
                            if (sink != null) {
                                if ((info.flags & 4) > 0) {
                                    sink.write(new MediaFrame(MediaFrame.FLAG_END, 0, 0, info.presentationTimeUs), ByteBuffer.allocate(0));
                                } else if (encodedBuffer != null) {
                                    int frameFlags = 0;
                                    // Frame flag 2 is set only when the buffer flags equal exactly
                                    // 2, the codec-config value.
                                    if (info.flags == 2) {
                                        frameFlags |= 2;
                                    }

                                    sink.write(new MediaFrame(frameFlags, 0, info.size, info.presentationTimeUs), encodedBuffer);
                                }
                            }

                            if (encodedBuffer != null) {
                                encodedBuffer.clear();
                            }

                            // Released only after the sink returns, so the sink has to finish with
                            // encodedBuffer inside write.
                            this.codec.releaseOutputBuffer(outputBufferId, false);
                        }
                    } catch (Exception e) {
                        // The error is reported and draining goes on until the thread is
                        // interrupted.
                        FlacEncoder.this.reportError(e);
                    }
                }
            }

            LOG.info("-");
        }
    }
}
