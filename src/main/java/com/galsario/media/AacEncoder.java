/*
 * Encodes PCM frames to AAC with Android's MediaCodec and passes the encoded frames to the next
 * sink, with or without a 7-byte ADTS header in front. onOpen creates and starts the codec from
 * the format the base class supplies. The first onInput call then starts a background thread that
 * drains output buffers, while onInput keeps feeding input buffers from the caller's thread. The
 * two threads share the codec, the sink and adtsBuffer, and stopCodec interrupts and joins the
 * thread before it stops and releases the codec. Codec exceptions on either path are logged and
 * sent to the sink as an error frame.
 */
package com.galsario.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.annotation.ChecksSdkIntAtLeast;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.AacCodecHelper;

@RequiresApi(16)
public class AacEncoder extends AbstractAudioCodec implements Controllable {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");
    private MediaCodec codec;
    private Thread encodeThread;
    /**
     * Starts as AAC LC, the only value setVolume accepts. It goes into the codec format in onOpen
     * and into every ADTS header.
     */
    private int aacProfile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    /**
     * Read by the encode thread for each output frame, so a change affects frames drained after
     * it.
     */
    private boolean adtsEnabled;
    /**
     * Created in onOpen and dropped in stopCodec. Every ADTS frame overwrites it, so its contents
     * last only until the next output frame is drained.
     */
    private ByteBuffer adtsBuffer;
    private int sampleRate;
    private int channels;

    public AacEncoder(DataSink sink) {
        super(sink);
    }

    @ChecksSdkIntAtLeast(
            api = 16
    )
    private boolean isCodecSupported() {
        // Always true, so the unsupported-SDK branches in stopCodec, onInput and onOpen never run
        // in this class.
        return true;
    }

    // Fills the 7-byte ADTS header for a packet of the given total length
    private void writeAdtsHeader(byte[] header, int packetLen) {
        int profile = this.aacProfile;
        int freqIdx = AacCodecHelper.getSampleRateIndex(this.sampleRate);
        int chanCfg = AacCodecHelper.getChannelConfig(this.channels);
        // The packet length is split over three bytes: bits from 11 up go into the low bits of
        // byte 3, bits 3 to 10 fill byte 4, and the low 3 bits take the top of byte 5. For 307
        // this gives 0, 38 and 3 << 5 = 96, so byte 5 becomes 96 + 31 = 127.
        byte fullLen = (byte)(packetLen >> 11);
        byte midLen = (byte)((packetLen & 2047) >> 3);
        byte endLen = (byte)((packetLen & 7) << 5);
        header[0] = -1;
        header[1] = -7;
        // profile - 1 fills the top two bits, so AAC LC (2) is written as 1. The sample-rate index
        // follows, then the high bit of the channel configuration, whose low two bits open byte 3.
        header[2] = (byte)((profile - 1 << 6) + (freqIdx << 2) + (chanCfg >> 2));
        header[3] = (byte)(((chanCfg & 3) << 6) + fullLen);
        header[4] = midLen;
        header[5] = (byte)(endLen + 31);
        header[6] = -4;
    }

    /**
     * Copies bufferSize payload bytes from position 0 after a 7-byte gap, then writes a header
     * holding the total length, so 300 bytes become 307. adtsBuffer holds the largest frame the
     * header's 13-bit length can describe.
     */
    private int addAdtsHeader(int bufferSize, ByteBuffer buffer) {
        byte[] adtsData = new byte[bufferSize + 7];
        // Reading starts at index 0 whatever the buffer's position is. buffer.get throws
        // BufferUnderflowException if fewer than bufferSize bytes remain.
        buffer.position(0);
        buffer.get(adtsData, 7, bufferSize);
        this.writeAdtsHeader(adtsData, adtsData.length);
        // A frame whose total length is over 0x1FFF bytes makes put throw BufferOverflowException,
        // and the encode thread reports it.
        this.adtsBuffer.clear();
        this.adtsBuffer.put(adtsData);
        return adtsData.length;
    }

    /**
     * Called from both the caller's thread and the encode thread. The error frame carries an empty
     * buffer and is skipped when there is no sink.
     */
    private void reportError(Throwable e) {
        LOG.error("error:\n", e);
        if (this.getSink() != null) {
            this.getSink().write(MediaFrame.fromError(e), ByteBuffer.allocate(0));
        }

    }

    @Override
    public void setVolume(int profile) {
        switch(profile) {
            case MediaCodecInfo.CodecProfileLevel.AACObjectLC:
                this.aacProfile = profile;
                return;
            default:
                throw new IllegalArgumentException("Unsupported type: " + profile);
        }
    }

    @Override
    public void setMuted(boolean adts) {
        // Turns ADTS framing on or off for frames drained after the change. With false, the
        // codec's raw output buffers go straight to the sink.
        this.adtsEnabled = adts;
    }

    @Override
    protected void stopCodec() {
        LOG.info("+");
        if (!this.isCodecSupported()) {
            LOG.warn("current sdk version is not support MediaCodec of AAC!");
            return;
        }

        // The thread is stopped before the codec is, so the drain loop never calls a released
        // codec. The loop checks the interrupt flag after each dequeue, which waits at most 100
        // ms.
        if (this.encodeThread != null) {
            this.encodeThread.interrupt();

            // If the caller itself is interrupted while waiting, the join is abandoned and
            // teardown goes on.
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
                LOG.warn("close codec error!");
            }

            // Cleared even when stop or release throws, so the next onOpen creates a new codec and
            // the next onInput starts a new thread.
            this.codec = null;
        }

        this.adtsBuffer = null;
        LOG.info("-");
    }

    @Override
    protected void onInput(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        int inputBufferId;
        if (!this.isCodecSupported()) {
            LOG.warn("current sdk version is not support MediaCodec of AAC!");
        } else if (this.codec == null) {
            LOG.error("illegal state, codec is not init!");
        } else {
            // The drain thread starts lazily on the first input and stays bound to the codec that
            // exists at that moment.
            if (this.encodeThread == null) {
                this.encodeThread = new AacEncodeThread(this.codec);
                this.encodeThread.start();
            }

            try {
                // A timeout of -1 waits without limit for a free input buffer, so a busy codec
                // blocks the caller inside the base class's synchronized write.
                inputBufferId = this.codec.dequeueInputBuffer(-1L);
                if (inputBufferId >= 0) {
                    // Narrows data to offset through offset + size so that put copies exactly this
                    // frame. The caller's buffer is left with the changed position and limit.
                    data.position(frame.offset);
                    data.limit(frame.offset + frame.size);
                    ByteBuffer inputBuffer = this.codec.getInputBuffer(inputBufferId);
                    inputBuffer.clear();
                    inputBuffer.put(data);
                    // Frame flag FLAG_END becomes the codec's end-of-stream flag 4.
                    this.codec.queueInputBuffer(inputBufferId, 0, frame.size, frame.timestamp, frame.flags == MediaFrame.FLAG_END ? 4 : 0);
                }
            } catch (Throwable e) {
                this.reportError(e);
            }
        }

    }

    @Override
    protected void onOpen(int sampleRate, int sampleBits, int frameSize, int numChannels) {
        LOG.info("+");
        if (this.isCodecSupported()) {
            MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", sampleRate, numChannels);
            // The bitrate is fixed at 64 kbit/s.
            format.setInteger("bitrate", 64000);
            format.setInteger("aac-profile", this.aacProfile);
            format.setLong("durationUs", 10000L);

            // The rate and channel count are kept for the ADTS header built for each output frame.
            // Sized for the largest frame an ADTS header can describe, 13 bits of length.
            this.adtsBuffer = ByteBuffer.allocateDirect(0x1FFF);
            this.sampleRate = sampleRate;
            this.channels = numChannels;

            try {
                String codecType = "audio/mp4a-latm";
                this.codec = MediaCodec.createEncoderByType(codecType);
                // Flag 1 is MediaCodec.CONFIGURE_FLAG_ENCODE. If creating the encoder throws,
                // codec stays null, and onInput then logs an illegal state instead of encoding.
                this.codec.configure(format, null, null, 1);
                this.codec.start();
            } catch (Exception e) {
                LOG.error("create MediaCodec of Opus failed!\n", e);
            }
        } else {
            LOG.warn("current sdk version is not support MediaCodec of AAC!");
        }

        LOG.info("-");
    }

    /**
     * Drains encoded output until it is interrupted and turns each buffer into a MediaFrame for
     * the sink.
     */
    private class AacEncodeThread extends Thread {
        private final MediaCodec codec;

        public AacEncodeThread(MediaCodec codec) {
            super("AAC-Encoder-Thread");
            this.codec = codec;
        }

        @Override
        public void run() {
            LOG.info("+");
            // A single BufferInfo is reused, and every dequeue overwrites it.
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            while(!Thread.currentThread().isInterrupted()) {
                try {
                    // MediaCodec timeouts are in microseconds, so this waits up to 100 ms.
                    // Negative ids, such as format-change notices, are ignored.
                    int outputBufferId = this.codec.dequeueOutputBuffer(info, 100000L);
                    if (outputBufferId >= 0) {
                        try {
                            ByteBuffer encodedBuffer = this.codec.getOutputBuffer(outputBufferId);
                            DataSink sink = AacEncoder.this.getSink();
                            if (sink != null) {
                                // Bit 4 marks end of stream. It is forwarded as an empty FLAG_END
                                // frame, and any data in that buffer is not sent.
                                if ((info.flags & 4) > 0) {
                                    sink.write(new MediaFrame(MediaFrame.FLAG_END, 0, 0, info.presentationTimeUs), ByteBuffer.allocate(0));
                                } else if (encodedBuffer != null) {
                                    int frameFlags = 0;
                                    int bufferSize = info.size;
                                    // Only a buffer whose flags equal exactly 2, the codec-config
                                    // value, gets frame flag 2.
                                    if (info.flags == 2) {
                                        frameFlags |= 2;
                                    }

                                    ByteBuffer frameBuf;
                                    if (AacEncoder.this.adtsEnabled) {
                                        // With ADTS on, the sink receives adtsBuffer instead of
                                        // the codec's buffer. The next frame overwrites it, so the
                                        // sink has to finish with it inside write.
                                        bufferSize = AacEncoder.this.addAdtsHeader(info.size, encodedBuffer);
                                        frameBuf = AacEncoder.this.adtsBuffer;
                                    } else {
                                        frameBuf = encodedBuffer;
                                    }

                                    sink.write(new MediaFrame(frameFlags, 0, bufferSize, info.presentationTimeUs), frameBuf);
                                }
                            }

                            if (encodedBuffer != null) {
                                encodedBuffer.clear();
                            }
                        } finally {
                            // Given back even when the header or the sink throws, so the codec keeps
                            // its output buffers.
                            this.codec.releaseOutputBuffer(outputBufferId, false);
                        }
                    }
                } catch (Throwable e) {
                    // The error is reported and the loop continues, so one failing buffer does not
                    // stop the draining.
                    AacEncoder.this.reportError(e);
                }
            }

            LOG.info("-");
        }
    }
}
