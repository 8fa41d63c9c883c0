/*
 * Decodes FLAC with the platform MediaCodec on API 24 and newer and passes the decoded PCM to the
 * next sink; on older versions each codec method logs or returns without doing anything. openCodec
 * creates and starts the codec. decode copies each frame into an input buffer from the writer's
 * thread and starts a drain thread on its first call, and that thread writes output buffers
 * downstream. closeCodec interrupts and joins the drain thread before it stops and releases the
 * codec.
 */
package com.galsario.media;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlacDecoder extends AudioDecoder {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * Null until openCodec succeeds, and null again after closeCodec; decode drops frames while it
     * is null.
     */
    private MediaCodec codec;
    private Thread outputThread;

    public FlacDecoder(DataSink next) {
        super(next);

        logger.trace("+");
    }

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.N)
    private boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    private void reportError(Throwable e) {
        logger.error("error:\n", e);
        if (null != getSink()) {
            getSink().write(MediaFrame.fromError(e), ByteBuffer.allocate(0));
        }
    }

    @Override
    protected void closeCodec() {
        logger.info("+");

        if (!isSupported()) {
            logger.warn("current sdk version is not support MediaCodec of FLAC!");
            return;
        }

        // The drain loop sees the interrupt only between dequeues, and each dequeue waits up to
        // 100 ms, so join may block about that long.
        if (null != outputThread) {
            outputThread.interrupt();

            try {
                outputThread.join();
            } catch (InterruptedException e) {
                logger.warn("");
            }
            outputThread = null;
        }
        if (null != codec) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                logger.warn("close codec error!");
            }
            codec = null;
        }

        logger.info("-");
    }

    @Override
    protected void decode(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        if (!isSupported()) {
            logger.warn("current sdk version is not support MediaCodec of FLAC!");
            return;
        }

        if (null == codec) {
            logger.error("illegal state, codec is not init!");
            return;
        }

        if (outputThread == null) {
            outputThread = new FlacDecodeThread(codec);
            outputThread.start();
        }

        try {
            // 100000 µs is 100 ms; on timeout the index is negative and the frame is not queued.
            int inputIndex = codec.dequeueInputBuffer(100000);

            if (inputIndex >= 0) {
                // Narrows data to this frame so that put copies frame.size bytes; position and
                // limit stay changed afterwards.
                data.position(frame.offset);
                data.limit(frame.offset + frame.size);

                ByteBuffer inputBuffer = codec.getInputBuffer(inputIndex);
                inputBuffer.clear();
                inputBuffer.put(data);

                // Flags FLAG_END mark end of stream, and the drain thread sends the same value
                // downstream.
                codec.queueInputBuffer(inputIndex, 0, frame.size, frame.timestamp,
                        (MediaFrame.FLAG_END == frame.flags) ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
        } catch (Throwable e) {
            reportError(e);
        }
    }

    @Override
    protected void openCodec(int sampleRate, int sampleBits, int frameSize, int channels) {
        logger.info("+");

        if (!isSupported()) {
            logger.warn("current sdk version is not support MediaCodec of FLAC!");
        } else {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_FLAC, sampleRate, channels);

            try {
                // Only 32-bit samples set KEY_PCM_ENCODING, to 4; other widths keep the codec's
                // default output encoding.
                if (32 == sampleBits) {
                    format.setInteger(MediaFormat.KEY_PCM_ENCODING, 4);
                }

                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_FLAC);
                codec.configure(format, null, null, 0);
                codec.start();
            } catch (Exception e) {
                logger.error("create MediaCodec of Opus failed!\n", e);
            }
        }

        logger.info("-");
    }

    /**
     * Makes the sink writes on its own thread, for the codec it was built with.
     */
    private class FlacDecodeThread extends Thread {
        private final MediaCodec codec;

        public FlacDecodeThread(@NonNull MediaCodec codec) {
            super("FLAC-Decoder-Thread");
            this.codec = codec;
        }

        @Override
        public void run() {
            logger.trace("+");

            if (!isSupported()) {
                return;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // Any Throwable is reported downstream and polling continues; only an interrupt ends
            // the loop.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    int outIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);

                    if (outIndex >= 0) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outIndex);

                        DataSink sink = getSink();
                        if (null != sink) {
                            // End of stream goes out as a FLAG_END frame with an empty buffer, and
                            // polling continues after it.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                                sink.write(new MediaFrame(MediaFrame.FLAG_END, 0, 0, bufferInfo.presentationTimeUs), ByteBuffer.allocate(0));
                            } else if (outputBuffer != null) {
                                sink.write(new MediaFrame(0, 0, bufferInfo.size, bufferInfo.presentationTimeUs), outputBuffer);
                            }
                        }
                        if (null != outputBuffer) {
                            outputBuffer.clear();
                        }

                        // The buffer goes back to the codec here, so the sink must finish with it
                        // before its write returns.
                        codec.releaseOutputBuffer(outIndex, false);
                    }
                } catch (Throwable e) {
                    reportError(e);
                }
            }
        }
    }
}
