/*
 * Robolectric tests of the video path. The first feeds MirrorFrameSink an Annex B configuration
 * and one key frame directly. It then reads the little-endian packets the sink writes, checking
 * the 128-byte headers, the letterbox numbers, the avcC record and the length-prefixed frame. The
 * second stores a resolution and a quality, mirrors to a StandInReceiver through Host, and reads
 * back the encoder's input format and the size of the capture display named "Examplesoft". The
 * After method closes the receiver and clears the discovery property, so each test starts without
 * them.
 */
package com.galsario.m360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.preference.PreferenceManager;
import android.view.Display;

import com.galsario.m360.host.Host;
import com.galsario.m360.preference.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class VideoPathTest {
    /**
     * NAL units without start codes; annexB adds the start codes when the tests need them.
     */
    private static final byte[] SPS = {0x67, 0x42, (byte) 0xC0, 0x1F, 0x11, 0x22};
    private static final byte[] PPS = {0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
    private StandInReceiver receiver;

    /**
     * Runs even when a test fails. receiver stays null in the sink test, which starts none.
     */
    @After
    public void stopReceiver() throws Exception {
        if (receiver != null) {
            receiver.close();
        }
        System.clearProperty("m360.discovery.address");
    }

    /**
     * Puts the four-byte start code 0,0,0,1 before each NAL unit and joins them, giving the
     * byte-stream form an encoder hands out. With no arguments the result is an empty array.
     */
    private static byte[] annexB(byte[]... nals) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] nal : nals) {
            out.write(new byte[] {0, 0, 0, 1}, 0, 4);
            out.write(nal, 0, nal.length);
        }
        return out.toByteArray();
    }

    @Test
    public void sinkWritesCodecRecordAndFramesAsTheReceiverReadsThem() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The sink writes into the in-memory stream. 1920x1200 is the area the letterbox numbers
        // below are computed against.
        MirrorFrameSink sink = new MirrorFrameSink(stream, 1920, 1200);
        sink.onFormatChanged(1280, 720);
        sink.onConfig(ByteBuffer.wrap(annexB(SPS, PPS)));
        byte[] idr = {0x65, 1, 2, 3, 4, 5, 6};
        sink.onFrame(ByteBuffer.wrap(annexB(idr)), 40_000, MediaCodec.BUFFER_FLAG_KEY_FRAME);

        ByteBuffer packets = ByteBuffer.wrap(stream.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 0-3 of each header hold the payload length and bytes 4-5 the type. StandInReceiver
        // reads them the same way, with 1 as TYPE_CODEC.
        int codecLength = packets.getInt(0);
        assertEquals(1, packets.getShort(4));
        // 1280x720 letterboxed into 1920x1200: scale 1.5, 60 pixels above and below.
        assertEquals(1280f, packets.getFloat(40), 0f);
        // 1920/1280 = 1.5 and 1200/720 ≈ 1.67. The smaller scale, 1.5, makes the height 720 × 1.5
        // = 1080, which leaves (1200 − 1080) / 2 = 60 above.
        assertEquals(60f, packets.getFloat(52), 0f);
        assertEquals(1080f, packets.getFloat(60), 0f);
        byte[] avcC = new byte[codecLength];
        // The codec record begins right after the 128-byte header and runs codecLength bytes.
        packets.position(128);
        packets.get(avcC);
        // The avcC record is built as follows: version 1, the three SPS bytes after its first
        // byte, 0xFF, 0xE1, the SPS behind a big-endian length of 6, a count of 1, and the PPS
        // behind a length of 4.
        byte[] expected = {1, 0x42, (byte) 0xC0, 0x1F, (byte) 0xFF, (byte) 0xE1, 0, 6, 0x67, 0x42, (byte) 0xC0, 0x1F, 0x11, 0x22,
                1, 0, 4, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        assertArrayEquals(expected, avcC);

        // The frame packet follows the codec packet. Its header has type 0 (video) and holds the
        // 40_000 µs presentation time as 40 ms at offset 8.
        int frame = 128 + codecLength;
        assertEquals(0, packets.getShort(frame + 4));
        assertEquals(40, packets.getInt(frame + 8));
        assertEquals(11, packets.getInt(frame));
        packets.position(frame + 128);
        byte[] payload = new byte[11];
        packets.get(payload);
        // The start code 0,0,0,1 is replaced by the big-endian NAL length 0,0,0,7, so the payload
        // is 4 + 7 = 11 bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 7, 0x65, 1, 2, 3, 4, 5, 6}, payload);
    }

    /**
     * Reaches the service's private video field, then its encoder and that encoder's codec, by
     * reflection. Gives null while video is null, that is, while no session runs.
     */
    private MediaCodec encoder(Host host) {
        Object pipeline = ReflectionHelpers.getField(host.service, "video");
        return pipeline == null ? null : ReflectionHelpers.getField(ReflectionHelpers.getField(pipeline, "encoder"), "codec");
    }

    /**
     * Finds the capture display by its name. Null while none is open, which is how mirrorWith
     * tells that capture has started and later stopped.
     */
    private static Display capture() {
        DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
        for (Display display : displays.getDisplays()) {
            if ("Examplesoft".equals(display.getName())) {
                return display;
            }
        }
        return null;
    }

    /** Mirrors with the stored settings and returns the encoder's format and the capture's size. */
    private String mirrorWith(Host host, Activity main, String resolution, String quality) throws Exception {
        // commit writes synchronously, so both values are stored before the receiver is tapped.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AppPreferences.VIDEO_RESOLUTION_KEY, resolution)
                .putString(AppPreferences.VIDEO_QUALITY_KEY, quality).commit();
        host.mirrorFirstListed(main);
        // Waits up to 10 real seconds for three signs of a running session: the encoder, the
        // capture display and the stop button.
        assertTrue(host.waitFor(() -> encoder(host) != null && capture() != null
                && main.findViewById(R.id.stop_button) != null, 10));
        MediaFormat format = encoder(host).getInputFormat();
        Display display = capture();
        String result = format.getInteger(MediaFormat.KEY_WIDTH) + "x" + format.getInteger(MediaFormat.KEY_HEIGHT)
                + " " + format.getInteger(MediaFormat.KEY_BIT_RATE) + " " + display.getWidth() + "x" + display.getHeight();

        main.findViewById(R.id.stop_button).performClick();
        // The closed-stream count is taken before the stop, so the wait below sees this session's
        // stream close rather than an earlier one.
        int closed = receiver.closedStreams();
        assertTrue(host.waitFor(() -> capture() == null && receiver.closedStreams() > closed, 10));
        // After the stop, the service holds no video pipeline.
        assertNull(ReflectionHelpers.getField(host.service, "video"));
        return result;
    }

    @Test
    public void chosenResolutionAndQualityReachTheEncoderAndTheCapture() throws Exception {
        System.setProperty("m360.discovery.address", InetAddress.getLoopbackAddress().getHostAddress());
        new AppPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        receiver = new StandInReceiver("Attic", InetAddress.getLoopbackAddress(), null, false);
        Host host = new Host();
        // In the expected string below, 1080/320 = 3.375 is smaller than 1920/470 ≈ 4.09. So the
        // width becomes 320 × 3.375 = 1080 and the height 470 × 3.375 ≈ 1586. Quality "2" is
        // expected to give 8,000,000 bit/s.
        Activity main = host.launch();
        // The host's screen is 320x470, portrait: the encoder keeps its aspect ratio inside the
        // chosen resolution, the capture takes the standard size of that resolution.
        assertEquals("1080x1586 8000000 1080x1920", mirrorWith(host, main, "1", "2"));
    }
}
