/*
 * Scales each PCM frame toward a target peak level and passes the scaled copy on. write scans the
 * frame for its peak and derives a gain of targetLevel / peak, capped at MAX_GAIN and limited by
 * the mean of recent gains. It then ramps sample by sample from the previous frame's gain to the
 * new one while it writes into outBuffer. configure must run first, because it sets the sample
 * layout and sizes outBuffer. 8-bit samples are unsigned around 128, 16-bit samples are
 * byte-swapped around getShort and putShort, and 32-bit samples are little-endian floats.
 */
package com.galsario.media;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VolumeNormalizer extends DataSink.DelegatingSink {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    static final double MAX_GAIN = 10.0;
    /**
     * The float literal widens to about 0.8999999762, not exactly 0.9.
     */
    private double targetLevel = 0.9f;
    static final int HISTORY_SIZE = 5;
    /**
     * Holds at most HISTORY_SIZE gains, oldest first.
     */
    private final ArrayList<Double> gainHistory = new ArrayList<>();
    private ByteBuffer outBuffer;
    /**
     * The gain of the previous frame, 0 before the first frame; blendGain treats 0 as 1.
     */
    private double lastGain;
    private int sampleRate;
    private int sampleBits;
    private int frameSize;
    private int channelCount;

    public VolumeNormalizer(DataSink next, @FloatRange(from = 0.0, to = 1.0) double targetLevel) {
        super(next);

        setTargetLevel(targetLevel);
    }

    public VolumeNormalizer(DataSink next) {
        super(next);

        logger.trace("+");
    }

    /**
     * The weight falls from 1 - 1/n at i = 0 to 0 at i = n - 1, so the result moves from gain to
     * lastGain. For n = 4 the weights are 0.75, 0.5, 0.25 and 0. A gain of 0, pass-through,
     * blends as 1.
     */
    @VisibleForTesting
    static double blendGain(double gain, double lastGain, int i, int n) {
        gain = gain == 0 ? 1.0 : gain;
        lastGain = lastGain == 0 ? 1.0 : lastGain;
        final double weight = 1.0 - ((1.0 / n) * (i + 1.0));
        return (gain * weight) + (lastGain * (1.0 - weight));
    }

    /**
     * Applies a positive gain, clamps the result to [-1, 1] and returns the float bits low byte
     * first. A gain of 0 or less leaves the value unscaled, and 0.6 with a gain of 2 clamps to
     * 1.0.
     */
    @VisibleForTesting
    static byte[] encodeFloat(float val, double gain) {
        if (gain > 0) {
            val *= gain;
        }

        if (val > 1.0f) {
            val = 1.0f;
        } else if (val < -1.0f) {
            val = -1.0f;
        }

        int ival = Float.floatToIntBits(val);
        byte[] data = new byte[4];
        data[0] = (byte) (ival >>> 0);
        data[1] = (byte) (ival >>> 8);
        data[2] = (byte) (ival >>> 16);
        data[3] = (byte) (ival >>> 24);

        return data;
    }

    /**
     * The sample is byte-swapped before scaling and swapped back afterwards, and the gain is
     * applied in 8.8 fixed point. A gain of 2.0 becomes 512, and a sample of 1000 gives (512000 +
     * 128) >> 8 = 2000. Out-of-range results saturate: temp >> 39 is 0 for positive products and
     * -1 for negative ones, and XOR with 0x7FFF yields 32767 or -32768, so 20000 at a gain of 2
     * gives 32767.
     */
    @VisibleForTesting
    static short scaleShort(final short s, final double gain) {
        if (gain == 0.0) {
            return s;
        }

        final long temp = (long) Short.reverseBytes(s) * (int) ((gain * 256.0) + 0.5);
        final long test = (temp + 128) >> 8;
        if ((test > Short.MAX_VALUE) || (test < Short.MIN_VALUE)) {
            return Short.reverseBytes((short) ((temp >> 39) ^ 0x7FFF));
        } else {
            return Short.reverseBytes((short) test);
        }
    }

    /**
     * Takes the byte as unsigned and centred on 128, scales its offset in 8.8 fixed point and
     * clamps the result to 0..255. 0xC0 is +64, and a gain of 2 gives ((32768 + 128) >> 8) + 128 =
     * 256, which clamps to 255.
     */
    @VisibleForTesting
    static byte scaleByte(final byte b, final double gain) {

        if (gain == 0.0) {
            return b;
        }

        final long temp = ((int) (b & 0xFF) - 128) * (int) ((gain * 256.0) + 0.5);
        final long test = ((temp + 128) >> 8) + 128;

        return (byte) ((test < 0) ? 0 : ((test > 0xFF) ? 0xFF : test));
    }

    /**
     * Returns the size of the offset from 128 in [0, 1]: 0xFF gives 127 / 127 = 1 and 0x00 gives
     * -128 / -128 = 1, so both signs come out non-negative.
     */
    @VisibleForTesting
    static double normalizeByte(byte b) {
        int sn = b & 0xFF;
        sn -= 128;
        return sn >= 0 ?
                (double) sn / (double) Byte.MAX_VALUE :
                (double) sn / (double) Byte.MIN_VALUE;
    }

    /**
     * Negative values are divided by Short.MIN_VALUE, so the result is a magnitude in [0, 1] and
     * -32768 gives 1.
     */
    @VisibleForTesting
    static double normalizeShort(short b) {
        return b >= 0 ?
                (double) b / (double) Short.MAX_VALUE :
                (double) b / (double) Short.MIN_VALUE;
    }

    @Override
    public void write(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        // configure must run first; until then sampleRate and channelCount are zero.
        if (channelCount <= 0 || sampleRate <= 0) {
            throw new RuntimeException("Invalid config " + sampleRate + "/" + sampleBits + "/" + frameSize + "/" + channelCount);
        }

        MediaFrame outFrame = frame;

        data.position(frame.offset);
        outBuffer.position(0);
        FloatBuffer dataf = null;

        if (sampleBits == 32) {
            // order also changes data's own byte order; the float view starts at frame.offset, the
            // position set just above.
            dataf = data.order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        }

        try {
            double peak = 0;
            // The loop reads frameSize samples for each channel, so the frame must hold frameSize
            // * channelCount samples; fewer throws BufferUnderflowException, which is caught
            // below.
            for (int i = 0; i < frameSize * channelCount; i++) {
                final int bits = sampleBits;

                switch (bits) {
                    case 8: {
                        byte sn = data.get();
                        peak = Math.max(peak, Math.abs(normalizeByte(sn)));
                        break;
                    }
                    case 16: {
                        short sn = Short.reverseBytes(data.getShort());
                        peak = Math.max(peak, Math.abs(normalizeShort(sn)));
                        break;
                    }
                    case 32: {
                        if (null == dataf) {
                            // nothing
                            break;
                        }
                        float sn = dataf.get();
                        peak = Math.max(peak, Math.abs(sn));
                        break;
                    }
                    default:
                        throw new RuntimeException("Invalid sample bit " + sampleBits);
                }
            }

            // With targetLevel 0.9 and a peak of 0.3 the gain is 3.0; a silent frame gives 0,
            // which blendGain later treats as 1.
            double gain = peak > 0 ? targetLevel / peak : 0;
            gain = Math.min(gain, MAX_GAIN);

            gainHistory.add(gain);

            if (gainHistory.size() > HISTORY_SIZE) {
                gainHistory.remove(0);
            }

            double avgGain = 0;
            for (double g : gainHistory) {
                avgGain += g;
            }
            avgGain /= gainHistory.size();

            // Rises are held back by the history while drops apply at once: with a history of 1,
            // 1, 1, 1, 3 the mean is 1.4, so a new gain of 3 becomes 1.4.
            gain = Math.min(gain, avgGain);

            data.position(frame.offset);
            if (null != dataf) {
                dataf.position(0);
            }

            for (int i = 0; i < frameSize * channelCount; i++) {
                final int bits = sampleBits;

                switch (bits) {
                    case 8: {
                        byte sn = data.get();
                        // i / channelCount is the sample-frame index, so all channels at one
                        // instant share a gain. The first argument is the previous frame's gain,
                        // so the ramp starts near lastGain and reaches gain on the last sample
                        // frame.
                        sn = scaleByte(sn, blendGain(lastGain, gain, i / channelCount, frameSize));
                        outBuffer.put(sn);
                        break;
                    }
                    case 16: {
                        short sn = data.getShort();
                        sn = scaleShort(sn, blendGain(lastGain, gain, i / channelCount, frameSize));
                        outBuffer.putShort(sn);
                        break;
                    }
                    case 32: {
                        if (null == dataf) {
                            // nothing
                            break;
                        }

                        float sn = dataf.get();
                        outBuffer.put(encodeFloat(sn, blendGain(lastGain, gain, i / channelCount, frameSize)));
                        break;
                    }
                    default:
                        // nothing
                }
            }
            lastGain = gain;

            // outBuffer holds exactly one frame of output, frameSize * channelCount * sampleBits /
            // 8 bytes.
            outFrame = new MediaFrame(frame.flags, 0, outBuffer.capacity(), frame.timestamp);
        } catch (BufferUnderflowException e) {
            logger.warn("Invalid data - {}", e.getMessage());
        }

        // A frame that could not be read whole goes on as it came, with its own data.
        super.write(outFrame, outFrame == frame ? data : outBuffer);
    }

    /**
     * For example, 1024 samples per channel, 2 channels and 16 bits give a 4096-byte direct output
     * buffer.
     */
    @Override
    public void configure(int sampleRate, int sampleBits, int frameSize, int channelCount) {
        super.configure(sampleRate, sampleBits, frameSize, channelCount);
        logger.trace("+");

        this.sampleRate = sampleRate;
        this.sampleBits = sampleBits;
        this.frameSize = frameSize;
        this.channelCount = channelCount;
        this.outBuffer = ByteBuffer.allocateDirect(frameSize * channelCount * sampleBits / 8);
    }

    public void setTargetLevel(@FloatRange(from = 0.0, to = 1.0) double targetLevel) {
        this.targetLevel = targetLevel;
    }
}
