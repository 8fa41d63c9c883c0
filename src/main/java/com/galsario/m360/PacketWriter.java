package com.galsario.m360;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds one fixed 128-byte packet with all fields little-endian. Set the header fields and sizes
 * with the chained setters, then call write.
 */
public class PacketWriter {

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    private final byte[] buffer = new byte[128];
    private float offsetX;
    private float offsetY;
    private float scaledWidth;
    private float scaledHeight;
    private int viewWidth;
    private int viewHeight;
    private int videoWidth;
    private int videoHeight;

    private int length;
    private PacketType type;
    private int timestamp;
    private int sequence;

    public enum PacketType {
        VIDEO_DATA,//视频数据
        VIDEO_CODEC,//获取视频编码格式
        HEART_BEAT//心跳
    }

    /**
     * Does nothing until all four sizes are nonzero, so the previous layout stays in place.
     * Example: view 1080x1920 and video 1280x720 give xscale 0.84375, which is below yscale 2.67.
     * The scaled size is then 1080x607.5, with offsetY (1920 - 607.5) / 2 = 656.25.
     */
    private void recomputeLayout() {
        if (viewWidth == 0 || viewHeight == 0 || videoWidth == 0 || videoHeight == 0) {
            return;
        }

        // scale to fit within the width and height of the view
        float xscale = viewWidth / (float)videoWidth,
              yscale = viewHeight / (float)videoHeight;

        if (xscale < yscale) {
            // scale by width
            scaledWidth = videoWidth * xscale;
            scaledHeight = videoHeight * xscale;

            // the view width is equal to the scaled width here,
            // so there won't be any offset
            offsetX = (viewWidth - scaledWidth) / 2;
            offsetY = (viewHeight - scaledHeight) / 2;
        } else {
            // scale by height
            scaledWidth = videoWidth * yscale;
            scaledHeight = videoHeight * yscale;
            offsetX = (viewWidth - scaledWidth) / 2;
            offsetY = (viewHeight - scaledHeight) / 2;
        }
    }

    private void writeFloat(float value, byte[] buf, int offset) {
        writeInt(Float.floatToIntBits(value), buf, offset);
    }

    /**
     * Low byte first, so 0x01020304 is stored as 04 03 02 01. The bytes at offset through offset+3
     * must lie inside buf.
     */
    private void writeInt(int value, byte[] buf, int offset) {
        buf[offset] = (byte) (value & 0xff);
        buf[offset + 1] = (byte) (value >> 8 & 0xff);
        buf[offset + 2] = (byte) (value >> 16 & 0xff);
        buf[offset + 3] = (byte) (value >> 24 & 0xff);
    }

    private void writeShort(short value, byte[] buf, int offset) {
        buf[offset] = (byte) (value & 0xff);
        buf[offset + 1] = (byte) (value >> 8 & 0xff);
    }

    /**
     * set the timestamp used in the packet header.
     *
     * @param timestamp the timestamp value
     * @return the PacketWriter
     */
    public PacketWriter setTimestamp(int timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public PacketWriter setSequence(int sequence) {
        this.sequence = sequence;
        return this;
    }

    public PacketWriter setLength(int length) {
        this.length = length;
        return this;
    }

    /**
     * set the type of packet that will be written
     *
     * @param type the type of packet to write.
     * @return the PacketWriter
     */
    public PacketWriter setType(PacketType type) {
        this.type = type;
        return this;
    }

    public PacketWriter setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
        recomputeLayout();
        return this;
    }

    public PacketWriter setVideoSize(int w, int h) {
        videoWidth = w;
        videoHeight = h;
        recomputeLayout();
        return this;
    }

    /**
     * Writes the packet data to the output stream.
     *
     * @param output the output stream to write the packet data
     * @throws IOException if the packet could not be written to the
     *                     stream.
     */
    public void write(OutputStream output) throws IOException {
        if (output == null) {
            return;
        }

        // Clearing the buffer leaves every field this packet type does not write as zero, instead
        // of bytes left over from the previous packet.
        Arrays.fill(buffer, (byte) 0);

        writeInt(length, buffer, 0);

        // The enum ordinal is the value on the wire, so reordering PacketType changes the
        // encoding. A null type throws here.
        writeShort((short) type.ordinal(), buffer, 4);

        // This field is 30 for heartbeats and 6 for every other type.
        writeShort((short) (PacketType.HEART_BEAT == type ? 30 : 6), buffer, 6);
        writeInt(timestamp, buffer, 8);
        writeInt(sequence, buffer, 12);

        switch (type) {
            case VIDEO_CODEC:
                writeFloat(videoWidth, buffer, 16);
                writeFloat(videoHeight, buffer, 20);
                // falls through: codec packets also carry the layout
            case VIDEO_DATA:
                // video width and height
                writeFloat(videoWidth, buffer, 40);
                writeFloat(videoHeight, buffer, 44);
                writeFloat(offsetX, buffer, 48);
                writeFloat(offsetY, buffer, 52);
                writeFloat(scaledWidth, buffer, 56);
                writeFloat(scaledHeight, buffer, 60);

                break;
            default:
                break;
        }
        // The full 128 bytes are always sent, whatever value the length field holds.
        output.write(buffer);
    }

}
