/*
 * Decodes Opus frames to PCM with Android's MediaCodec and passes decoded frames to the next sink.
 * openCodec builds the decoder format from three codec-specific data arrays, taken from
 * setCodecData or from built-in defaults patched with the channel count and sample rate. decode
 * feeds input buffers and, on first use, starts a thread that drains the output. closeCodec
 * interrupts and joins that thread before it stops and releases the decoder. Errors on either path
 * are logged and sent to the sink as an error frame.
 */
package com.galsario.media;

import android.media.MediaCodec;
import android.media.MediaFormat;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.CodecConfig;

@RequiresApi(21)
public class OpusDecoder extends AudioDecoder {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");
    // Default OpusHead identification header; channel count and sample rate are patched in openCodec
    private final byte[] defaultCsd0 = {(byte)79, (byte)112, (byte)117, (byte)115, (byte)72, (byte)101, (byte)97, (byte)100, (byte)1, (byte)2, (byte)0, (byte)0, (byte) -128, (byte)-69, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    /**
     * Fallbacks for csd-1 and csd-2 when setCodecData left them null.
     */
    private final byte[] defaultCsd1 = {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    private final byte[] defaultCsd2 = {(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0};
    /**
     * Arrays supplied through setCodecData. Each one replaces its default whenever it is non-null.
     */
    private byte[] csd0;
    private byte[] csd1;
    private byte[] csd2;
    private MediaCodec codec;
    private Thread decodeThread;

    public OpusDecoder(com.galsario.media.DataSink sink) {
        super(sink);
    }

    @ChecksSdkIntAtLeast(
        api = 21
    )
    private boolean isCodecSupported() {
        // Always true, so the unsupported branches in closeCodec, decode and openCodec never run.
        return true;
    }

    private byte[] getCsd0() {
        return this.csd0 == null ? this.defaultCsd0 : this.csd0;
    }

    private byte[] getCsd1() {
        return this.csd1 == null ? this.defaultCsd1 : this.csd1;
    }

    private byte[] getCsd2() {
        return this.csd2 == null ? this.defaultCsd2 : this.csd2;
    }

    private void reportError(Throwable e) {
        LOG.error("error:\n", e);
        if (this.getSink() != null) {
            this.getSink().write(MediaFrame.fromError(e), ByteBuffer.allocate(0));
        }

    }

    @Override
    protected void closeCodec() {
        LOG.info("+");
        if (this.isCodecSupported()) {
            // The thread is joined first so its drain loop stops calling the decoder before it is
            // released.
            if (this.decodeThread != null) {
                this.decodeThread.interrupt();

                try {
                    this.decodeThread.join();
                } catch (InterruptedException e) {
                    LOG.warn("");
                }

                this.decodeThread = null;
            }

            try {
                if (this.codec != null) {
                    this.codec.stop();
                    this.codec.release();
                }
            } catch (Exception e) {
                LOG.error("close error:{}", e.getMessage());
            }

            // Nulled even when stop or release throws, so the next openCodec creates a fresh
            // decoder.
            this.codec = null;
        } else {
            LOG.warn("current sdk version is not support MediaCodec of Opus!");
        }

        LOG.info("-");
    }

    @Override
    protected void decode(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        int inputBufferId;
        ByteBuffer inputBuffer;
        if (!this.isCodecSupported()) {
            LOG.warn("current sdk version is not support MediaCodec of Opus!");
        } else if (this.codec == null) {
            LOG.error("illegal state, codec is not init!");
        } else {
            // Started on the first frame and bound to the decoder that exists at that moment.
            if (this.decodeThread == null) {
                this.decodeThread = new OpusDecodeThread(this.codec);
                this.decodeThread.start();
            }

            try {
                // Waits at most 100 ms for an input buffer. If none frees up, this frame is not
                // queued and nothing is reported.
                inputBufferId = this.codec.dequeueInputBuffer(100000L);
                if (inputBufferId >= 0) {
                    // Narrows data to exactly this frame before put copies it. The caller's buffer
                    // keeps the changed position and limit.
                    data.position(frame.offset);
                    data.limit(frame.offset + frame.size);
                    inputBuffer = this.codec.getInputBuffer(inputBufferId);
                    inputBuffer.clear();
                    inputBuffer.put(data);
                    // Frame flag FLAG_END marks end of stream and maps to the codec's end-of-stream flag
                    // 4.
                    this.codec.queueInputBuffer(inputBufferId, 0, frame.size, frame.timestamp, MediaFrame.FLAG_END == frame.flags ? 4 : 0);
                }
            } catch (Exception e) {
                this.reportError(e);
            }
        }

    }

    @Override
    protected void openCodec(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        LOG.info("+");
        if (this.isCodecSupported()) {
            MediaFormat mediaFormat = MediaFormat.createAudioFormat("audio/opus", sampleRate, numChannels);
            // The bitrate is sampleRate × channels × bits, for example 48000 × 2 × 16 = 1,536,000.
            mediaFormat.setInteger("bitrate", sampleRate * numChannels * sampleBits);
            // Only counts of 1 and 2 patch index 9. Any other count logs a warning, and index 9
            // keeps whatever value it held before.
            if (numChannels == 2) {
                // The default array belongs to this instance, so each patch carries over to later
                // openCodec calls.
                this.defaultCsd0[9] = 2;
            } else if (numChannels == 1) {
                this.defaultCsd0[9] = 1;
            } else {
                LOG.warn("unsupported channel:{}", numChannels);
            }

            // Indexes 12 to 15 take the four bytes that CodecConfig.intToBytes returns, in that
            // order.
            byte[] sampleRateBinArr = CodecConfig.intToBytes(sampleRate);
            this.defaultCsd0[12] = sampleRateBinArr[0];
            this.defaultCsd0[13] = sampleRateBinArr[1];
            this.defaultCsd0[14] = sampleRateBinArr[2];
            this.defaultCsd0[15] = sampleRateBinArr[3];
            // The default is patched even when setCodecData supplied csd0, but in that case
            // getCsd0 returns the caller's array unchanged.
            mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(this.getCsd0()));
            mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(this.getCsd1()));
            mediaFormat.setByteBuffer("csd-2", ByteBuffer.wrap(this.getCsd2()));

            try {
                this.codec = MediaCodec.createDecoderByType("audio/opus");
                // Flag 0 configures a decoder rather than an encoder.
                this.codec.configure(mediaFormat, null, null, 0);
                this.codec.start();
            } catch (Exception e) {
                LOG.error("create MediaCodec of Opus failed!\n", e);
            }
        } else {
            LOG.warn("current sdk version is not support MediaCodec of Opus!");
        }

        LOG.info("-");
    }

    /**
     * Read only in openCodec, so it must be called before the decoder opens. A null for any array
     * selects its default, and the arrays are wrapped, not copied, when the format is built.
     */
    public OpusDecoder setCodecData(byte[] _csd0, byte[] _csd1, byte[] _csd2) {
        this.csd0 = _csd0;
        this.csd1 = _csd1;
        this.csd2 = _csd2;
        return this;
    }

    private class OpusDecodeThread extends Thread {
        private final MediaCodec codec;

        public OpusDecodeThread(@NonNull MediaCodec codec) {
            super("Opus-Decoder-Thread");
            this.codec = codec;
        }

        @Override
        public void run() {
            if (OpusDecoder.this.isCodecSupported()) {
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

                while(!Thread.currentThread().isInterrupted()) {
                    try {
                        // Waits up to 100 ms. Negative ids, including format-change notices, are
                        // skipped.
                        int outputBufferId = this.codec.dequeueOutputBuffer(info, 100000L);
                        if (outputBufferId >= 0) {
                            ByteBuffer decodedBuffer = this.codec.getOutputBuffer(outputBufferId);
                            DataSink sink = OpusDecoder.this.getSink();
                            if (sink != null) {
                                // End of stream is passed on as a frame with flags FLAG_END and no data.
                                if ((info.flags & 4) > 0) {
                                    sink.write(new MediaFrame(MediaFrame.FLAG_END, 0, 0, info.presentationTimeUs), ByteBuffer.allocate(0));
                                } else if (decodedBuffer != null) {
                                    // Decoded frames always carry flags 0 and start at offset 0 of
                                    // the codec's output buffer.
                                    sink.write(new MediaFrame(0, 0, info.size, info.presentationTimeUs), decodedBuffer);
                                }
                            }

                            if (decodedBuffer != null) {
                                decodedBuffer.clear();
                            }

                            // Released after the sink returns, so decodedBuffer must not be used
                            // once write has finished.
                            this.codec.releaseOutputBuffer(outputBufferId, false);
                        }
                    } catch (Exception e) {
                        // Reports the error and keeps draining until the thread is interrupted.
                        OpusDecoder.this.reportError(e);
                    }
                }
            }

        }
    }
}
