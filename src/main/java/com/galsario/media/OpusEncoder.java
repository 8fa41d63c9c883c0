/*
 * Encodes PCM frames to Opus with a platform MediaCodec, only on API 29 and above. onOpen creates,
 * configures and starts the codec. The first onInput starts an EncoderThread, and each call copies
 * one frame into an input buffer. The thread drains output buffers and forwards them to the sink,
 * and it saves csd-0 into codecConfig when the output format changes. stopCodec must run before
 * the codec is dropped: it interrupts and joins the thread, then stops and releases the codec.
 * Exceptions on either side go to the sink as error frames.
 */
package com.galsario.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.Q)
public class OpusEncoder extends AbstractAudioCodec {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private MediaCodec codec = null;
    /**
     * Written by the encoder thread and read through getCodecConfig from other threads, hence
     * volatile.
     */
    private volatile byte[] codecConfig = null;

    private Thread thread = null;

    private class EncoderThread extends Thread {
        /**
         * Holds the codec passed in at start; stopCodec joins the thread before it nulls or
         * releases the outer field.
         */
        private final MediaCodec codec;

        public EncoderThread(final MediaCodec codec) {
            super("Opus-Encoder-Thread");
            this.codec = codec;
        }

        @Override
        public void run() {
            LOG.info("+");

            if ( !isSdkSupported() ) {
                // Already checked in OpusEncoder.onInput()
            } else {
                final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // The loop ends only when stopCodec interrupts it. Each dequeue waits at most
                // 100000 µs (100 ms) before the flag is checked again, and negative indices other
                // than a format change are ignored.
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        int bufIndex = codec.dequeueOutputBuffer(bufferInfo, 100000L);
                        if (bufIndex == codec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The codec-specific data is copied into an array sized to the
                            // buffer's capacity, so callers get a standalone byte array.
                            final ByteBuffer csd0 = codec.getOutputFormat().getByteBuffer("csd-0");
                            final byte[] config = new byte[csd0.capacity()];
                            csd0.get(config);
                            codecConfig = config;
                        } else if (bufIndex >= 0) {
                            ByteBuffer obuffer = codec.getOutputBuffer(bufIndex);
                            // The position is reset because frames are sent to the sink with
                            // offset 0.
                            if (obuffer != null) {
                                ((Buffer) obuffer).position(0);
                            }

                            final DataSink sink = getSink();
                            if (sink != null) {
                                // An end-of-stream output is passed on as frame flag FLAG_END with an
                                // empty buffer, the same marker that onInput turns into
                                // BUFFER_FLAG_END_OF_STREAM.
                                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                                    final MediaFrame frame = new MediaFrame(MediaFrame.FLAG_END, 0, 0, bufferInfo.presentationTimeUs);
                                    sink.write(frame, ByteBuffer.allocate(0));
                                } else if (obuffer != null) {
                                    int flags = 0;
                                    // Frame flag 2 is set only when the codec flags are exactly
                                    // BUFFER_FLAG_CODEC_CONFIG, not when that bit is combined with
                                    // others.
                                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                                        flags |= 2;
                                    }
                                    final MediaFrame frame = new MediaFrame(flags, 0, bufferInfo.size, bufferInfo.presentationTimeUs);
                                    sink.write(frame, obuffer);
                                }
                            }

                            // The buffer is cleared and released once sink.write returns, so the
                            // sink must finish with obuffer before returning.
                            if (obuffer != null) {
                                ((Buffer) obuffer).clear();
                            }
                            codec.releaseOutputBuffer(bufIndex, false);
                        }
                    } catch (Exception e) {
                        // An exception is reported and the loop continues with the next dequeue.
                        reportError(e);
                    }
                }
            }
            LOG.info("-");
        }
    }

    public OpusEncoder(final DataSink sink) {
        super(sink);
    }

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.Q)
    private boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Each error is logged and, when a sink is set, sent as an error frame with an empty buffer.
     */
    private void reportError(final Throwable error) {
        LOG.error("error:\n", error);
        if (getSink() != null) {
            getSink().write(MediaFrame.fromError(error), ByteBuffer.allocate(0));
        }
    }

    @Override
    protected void onOpen(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        LOG.info("+");

        if ( !isSdkSupported() ) {
            LOG.warn("current sdk version is not support MediaCodec of Opus!");
        } else {
            // Only sampleRate and numChannels shape the format; the bit rate is fixed at 64000
            // bits per second.
            final MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, sampleRate, numChannels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
            try {
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                codec.start();
            } catch (Exception e) {
                // Creation failures are logged, not thrown.
                LOG.error("create MediaCodec of Opus failed!\n", e);
            }
        }

        LOG.info("-");
    }

    @Override
    protected void onInput(@NonNull MediaFrame frame, @NonNull ByteBuffer buffer) {
        if ( !isSdkSupported() ) {
            LOG.warn("current sdk version is not support MediaCodec of Opus!");
            return;
        }

        if (codec == null) {
            LOG.error("illegal state, codec is not init!");
            return;
        }

        // The drain thread starts lazily on first input and stays until stopCodec.
        if (thread == null) {
            thread = new EncoderThread(codec);
            thread.start();
        }

        try {
            // If no input buffer frees up within 100 ms, this frame is dropped without an error.
            final int bufferIndex = codec.dequeueInputBuffer(100000L);
            if (bufferIndex >= 0) {
                ((Buffer) buffer).position(frame.offset);
                ((Buffer) buffer).limit(frame.offset + frame.size);

                final ByteBuffer ibuffer = codec.getInputBuffer(bufferIndex);
                ((Buffer) ibuffer).clear();
                ibuffer.put(buffer);

                // FLAG_END becomes end-of-stream, which the drain thread turns back into a
                // FLAG_END frame.
                final int flags = frame.flags == MediaFrame.FLAG_END ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                codec.queueInputBuffer(bufferIndex, 0, frame.size, frame.timestamp, flags);
            }
        } catch (Exception e) {
            reportError(e);
        }
    }

    @Override
    protected void stopCodec() {
        LOG.info("+");

        if ( !isSdkSupported() ) {
            LOG.warn("current sdk version is not support MediaCodec of Opus!");
        } else {
            // The thread is stopped and joined first so it no longer dequeues once the codec is
            // stopped and released.
            if (thread != null) {
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    LOG.warn("");
                }
                // The reference is cleared even if the join was interrupted.
                thread = null;
            }

            if (codec != null) {
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                    LOG.error("close ex:{}", e.getMessage());
                }
                codec = null;
            }
        }

        LOG.info("-");
    }

    @Nullable
    public byte[] getCodecConfig() {
        // Null until the encoder thread has seen an output format change.
        return codecConfig;
    }
}
