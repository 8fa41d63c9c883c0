/*
 * Converts encoder callbacks into packets on one output stream. Each callback builds a payload,
 * and send writes a header from the shared PacketWriter, then the payload, then flushes. The
 * writing methods are synchronized on the sink, so a heartbeat from another thread cannot split a
 * frame's header from its payload, and sequence numbers follow write order. Pausing drops only
 * frames, so codec config and heartbeats still go out. Write failures in encoder callbacks are
 * logged and that packet is lost, while sendHeartbeat passes them to its caller.
 */
package com.galsario.m360;

import com.galsario.media.video.VideoEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the encoder's output into the packets of the mirroring stream: the codec configuration as
 * an avcC record after a VIDEO_CODEC header, each frame as length-prefixed NAL units after a
 * VIDEO_DATA header, and heartbeats. The video is letterboxed into the receiver's size. While
 * paused, frames are dropped.
 */
public class MirrorFrameSink implements VideoEncoder.FrameListener {
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private static final byte[] START_CODE = {0, 0, 0, 1};
    private final OutputStream stream;
    private final PacketWriter writer = new PacketWriter();
    /**
     * Starts at 0 and counts packets of every type in one sequence.
     */
    private int sequence;
    /**
     * setPaused is not synchronized, so volatile makes the new value visible to whichever thread
     * calls onFrame next.
     */
    private volatile boolean paused;

    public MirrorFrameSink(OutputStream stream, int receiverWidth, int receiverHeight) {
        this.stream = stream;
        writer.setViewSize(receiverWidth, receiverHeight);
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public synchronized void onFormatChanged(int width, int height) {
        writer.setVideoSize(width, height);
    }

    /**
     * buffer holds the SPS and PPS, each after a 4-byte start code.
     */
    @Override
    public synchronized void onConfig(ByteBuffer buffer) {
        final byte[] data = copy(buffer);
        final AvcDecoderConfig config = new AvcDecoderConfig();
        int start = AvcDecoderConfig.findStartCode(data, START_CODE, 0, data.length);
        while (start >= 0) {
            // Each NAL runs from just after its start code to the next start code or the buffer
            // end. For start codes at 0 and 20 in a 28-byte buffer, the NALs are bytes 4 to 19 and
            // 24 to 27.
            final int next = AvcDecoderConfig.findStartCode(data, START_CODE, start + 4, data.length);
            final byte[] nal = new byte[(next < 0 ? data.length : next) - start - 4];
            System.arraycopy(data, start + 4, nal, 0, nal.length);
            // The low five bits of the first byte are the H.264 NAL unit type. Type 7 is a
            // sequence parameter set, whose next three bytes give profile, compatibility and
            // level, and type 8 is a picture parameter set. Other types are skipped.
            if (nal.length > 3 && (nal[0] & 0x1F) == 7) {
                config.setProfile(nal[1]);
                config.setCompatibility(nal[2]);
                config.setLevel(nal[3]);
                config.addSps(nal);
            } else if (nal.length > 0 && (nal[0] & 0x1F) == 8) {
                config.addPps(nal);
            }
            start = next;
        }
        // 3 declares 4-byte NAL length fields in the record.
        config.setNalLengthSizeMinusOne(3);
        try {
            final ByteArrayOutputStream record = new ByteArrayOutputStream();
            config.writeTo(record);
            send(PacketWriter.PacketType.VIDEO_CODEC, 0, record.toByteArray());
        } catch (IOException e) {
            log.warn("Failed to send codec config - {}", e.getMessage());
        }
    }

    @Override
    public synchronized void onFrame(ByteBuffer buffer, long presentationTimeUs, int flags) {
        if (paused) {
            return;
        }
        final byte[] data = copy(buffer);
        AvcDecoderConfig.convertStartCodes(data, 0, data.length);
        try {
            // Microseconds become milliseconds, truncated, so 2,500,999 us gives 2500.
            send(PacketWriter.PacketType.VIDEO_DATA, (int) (presentationTimeUs / 1000), data);
        } catch (IOException e) {
            log.warn("Failed to send frame - {}", e.getMessage());
        }
    }

    @Override
    public void onEndOfStream() {
    }

    public synchronized void sendHeartbeat() throws IOException {
        send(PacketWriter.PacketType.HEART_BEAT, 0, new byte[0]);
    }

    private void send(PacketWriter.PacketType type, int timestamp, byte[] payload) throws IOException {
        writer.setType(type).setTimestamp(timestamp).setSequence(sequence++).setLength(payload.length).write(stream);
        stream.write(payload);
        stream.flush();
    }

    private static byte[] copy(ByteBuffer buffer) {
        final byte[] data = new byte[buffer.remaining()];
        // duplicate has its own position, so reading here leaves the caller's buffer position and
        // limit unchanged. The copy covers position to limit.
        buffer.duplicate().get(data);
        return data;
    }
}
