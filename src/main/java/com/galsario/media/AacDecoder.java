/*
 * Decodes AAC audio with the platform MediaCodec and passes the decoded PCM to the next sink.
 * openCodec builds the input format from the profile and ADTS flag, which setVolume and setMuted
 * set, and from a two-byte csd-0, then creates and starts the codec. decode runs on the writer's
 * thread: it copies each frame into an input buffer, and on its first call it starts a drain
 * thread that pulls output buffers and writes them downstream. closeCodec interrupts and joins
 * that thread before it stops and releases the codec, so the drain never dequeues from a released
 * codec. Failures reach the sink as error frames.
 */
package com.galsario.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class AacDecoder extends AudioDecoder implements Controllable {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * Null until openCodec creates it, and null again after closeCodec; decode logs and drops
     * frames while it is null.
     */
    private MediaCodec codec;
    private int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    private boolean adts;
    /**
     * The first decode after an open creates it, and closeCodec clears it, so the next open gets a
     * fresh thread bound to its own codec.
     */
    private Thread outputThread;

    // AudioSpecificConfig handed to the decoder as csd-0
    byte[] audioSpecificConfig = new byte[2];

    public AacDecoder(DataSink next) {
        super(next);

        logger.trace("+");
    }

    @ChecksSdkIntAtLeast(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Packs the two-byte AudioSpecificConfig as 5 bits of object type, 4 bits of sample-rate
     * index, 4 bits of channel configuration and 3 zero bits. With profile 2 (LC), an index of 4
     * and a channel config of 2, byte 0 is (2 << 3) | (4 >>> 1) = 0x12 and byte 1 is (0 << 7) | (2
     * << 3) = 0x10.
     */
    private void buildCsd(int sampleRate, int channels) {
        byte sri = (byte) util.AacCodecHelper.getSampleRateIndex(sampleRate);
        byte cci = (byte) util.AacCodecHelper.getChannelConfig(channels);
        audioSpecificConfig[0] = (byte) ((profile << 3) | (sri >>> 1));
        audioSpecificConfig[1] = (byte) ((sri & 0x01) << 7 | cci << 3);

        logger.trace("audioSpecificConfig:{}", util.CodecConfig.format(audioSpecificConfig));
    }

    /**
     * Both the writer's thread and the drain thread call this; the error frame is sent with an
     * empty buffer.
     */
    private void reportError(Throwable e) {
        logger.error("error:\n", e);
        if (null != getSink()) {
            getSink().write(MediaFrame.fromError(e), ByteBuffer.allocate(0));
        }
    }

    /**
     * Here the value is taken as the AAC profile, and only AACObjectLC is accepted. openCodec
     * reads it, so set it before opening.
     */
    @Override
    public void setVolume(int profile) {
        logger.trace("+");

        if (profile != MediaCodecInfo.CodecProfileLevel.AACObjectLC) {
            throw new IllegalArgumentException("Unsupported type: " + profile);
        }
        this.profile = profile;
    }

    /**
     * The flag is taken as whether input frames carry ADTS headers. openCodec writes it as
     * KEY_IS_ADTS, so set it before opening.
     */
    @Override
    public void setMuted(boolean adts) {
        logger.trace("+");

        this.adts = adts;
    }

    @Override
    protected void closeCodec() {
        logger.info("+");

        if (!isSupported()) {
            logger.warn("current sdk version is not support MediaCodec of AAC!");
            return;
        }

        // The drain loop checks its interrupt flag only between dequeues, and each dequeue waits
        // up to 100 ms, so join can block about that long plus any sink write in progress.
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
            } catch (Exception e) {
                logger.warn("close codec error!");
            } finally {
                // Released even when stop throws, as it does in the error state.
                codec.release();
            }
            codec = null;
        }

        logger.info("-");
    }

    @Override
    protected void decode(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        if (!isSupported()) {
            logger.warn("current sdk version is not support MediaCodec of AAC!");
            return;
        }

        if (null == codec) {
            logger.error("illegal state, codec is not init!");
            return;
        }

        if (outputThread == null) {
            outputThread = new AacDecodeThread(codec);
            outputThread.start();
        }

        try {
            // Waits up to 100 ms (the timeout is in microseconds) for a free input buffer; if none
            // frees up, the index is negative and this frame is not queued.
            int inputIndex = codec.dequeueInputBuffer(100000);

            if (inputIndex >= 0) {
                // Narrows data to exactly this frame so that put copies frame.size bytes; for
                // offset 16 and size 400 that is position 16 and limit 416. data keeps these
                // settings after the call.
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
            logger.warn("current sdk version is not support MediaCodec of AAC!");
        } else {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            // The bit rate is the raw PCM rate, for example 44100 * 2 * 16 = 1411200 for 16-bit
            // stereo at 44.1 kHz.
            format.setInteger(MediaFormat.KEY_BIT_RATE, sampleRate * channels * sampleBits);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, profile);
            format.setInteger(MediaFormat.KEY_IS_ADTS, this.adts ? 1 : 0);

            buildCsd(sampleRate, channels);

            // wrap shares the array, so the codec reads the bytes buildCsd has just written.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(audioSpecificConfig));

            // If creation throws, codec keeps its previous value, normally null, and the failure
            // appears only in the log; AudioDecoder.open still marks the decoder opened.
            try {
                codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
                codec.configure(format, null, null, 0);
                codec.start();
            } catch (Exception e) {
                logger.error("create MediaCodec of Opus failed!\n", e);
            }
        }
        logger.info("-");
    }

    /**
     * Drains decoded output for the one codec instance it was built with; sink writes happen on
     * this thread, not on the writer's thread.
     */
    private class AacDecodeThread extends Thread {
        private final MediaCodec codec;

        public AacDecodeThread(@NonNull MediaCodec codec) {
            super("AAC-Decoder-Thread");
            this.codec = codec;
        }

        @Override
        public void run() {
            logger.trace("+");

            if (!isSupported()) {
                return;
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // Negative indexes (timeout, format or buffer changes) are skipped and the
                    // loop polls again.
                    int outIndex = codec.dequeueOutputBuffer(bufferInfo, 100000);

                    if (outIndex >= 0) {
                        ByteBuffer outputBuffer = codec.getOutputBuffer(outIndex);

                        DataSink sink = getSink();
                        if (null != sink) {
                            // End of stream is forwarded as a FLAG_END frame with an empty buffer
                            // instead of the buffer's bytes; the loop keeps polling until
                            // closeCodec interrupts it.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) > 0) {
                                sink.write(new MediaFrame(MediaFrame.FLAG_END, 0, 0, bufferInfo.presentationTimeUs), ByteBuffer.allocate(0));
                            } else if (outputBuffer != null) {
                                sink.write(new MediaFrame(0, 0, bufferInfo.size, bufferInfo.presentationTimeUs), outputBuffer);
                            }
                        }
                        if (null != outputBuffer) {
                            outputBuffer.clear();
                        }

                        // The buffer goes back to the codec here, so the sink must be finished
                        // with it by the time write returns.
                        codec.releaseOutputBuffer(outIndex, false);
                    }
                } catch (IllegalStateException e) {
                    // A codec in the error or unconfigured state throws on every dequeue, so the
                    // drain ends after reporting it once.
                    reportError(e);
                    break;
                } catch (Throwable e) {
                    reportError(e);
                }
            }
        }
    }
}
