/*
 * Tests VolumeNormalizer through a DataSink that keeps only the last buffer written to it. A first
 * frame of four mono 16-bit samples at a quarter of full scale must not come out quieter. A frame
 * shorter than the configured size must be passed on as the very same buffer.
 */
package com.galsario.media;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class VolumeNormalizerTest {
    private ByteBuffer received;

    private final DataSink sink = new DataSink() {
        @Override
        public void write(MediaFrame frame, ByteBuffer data) {
            received = data;
        }

        @Override
        public void configure(int sampleRate, int sampleBits, int sampleCount, int channels) {
        }
    };

    @Test
    public void firstFrameIsNotFadedInAndAShortFrameGoesOnWithItsOwnData() {
        VolumeNormalizer normalizer = new VolumeNormalizer(sink);
        // Configures 48 kHz, 16-bit, 4 samples, 1 channel, so a full frame is 4 × 2 = 8 bytes.
        normalizer.configure(48000, 16, 4, 1);
        // Samples are little-endian 16-bit.
        ByteBuffer frame = ByteBuffer.allocate(8);
        for (int i = 0; i < 4; i++) {
            // 8192 / 32768 = 0.25 of full scale. reverseBytes turns the buffer's big-endian puts
            // into little-endian samples.
            frame.putShort(Short.reverseBytes((short) 8192));
        }
        normalizer.write(new MediaFrame(MediaFrame.FLAG_DATA, 0, 8, 0), frame);
        // The peak of 0.25 asks for more gain, so no sample of the first frame comes out quieter.
        short first = Short.reverseBytes(received.getShort(0));
        assertTrue("first sample " + first, first >= 8192);

        ByteBuffer shortFrame = ByteBuffer.allocate(4);
        // Writes 4 bytes, half the configured 8. assertSame checks that the sink got the very same
        // buffer object.
        normalizer.write(new MediaFrame(MediaFrame.FLAG_DATA, 0, 4, 0), shortFrame);
        assertSame(shortFrame, received);
    }
}
