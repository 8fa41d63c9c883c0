/*
 * Copies encoded output into two files in a destination directory and passes every callback on to
 * the next sink. The stream file gets the bytes of each config buffer and frame back to back. The
 * index file gets, for each of them, a 4-byte size followed by an 8-byte timestamp, with 0 used
 * for config buffers, so a reader can split the stream file. Both files are opened in the
 * constructor and closed on end of stream; if opening fails, writing is skipped but callbacks are
 * still forwarded.
 */
package com.galsario.media.video;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileFrameWriter extends ForwardingFrameSink {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    private FileOutputStream h264Stream;
    private DataOutputStream indexStream;

    /**
     * Reused copy buffer that grows only when a buffer is larger than any seen so far; for
     * example, sizes 100, 40 and 300 allocate twice.
     */
    private byte[] frameBuffer;
    private int frameSize;

    /**
     * @param next     next node
     * @param dstDir   destination directory
     */
    public FileFrameWriter(EncodedFrameSink next, File dstDir) {
        super(next);
        // Seconds since the epoch, shared by both file names so the pair can be matched; two
        // writers created within the same second in the same directory get the same names.
        final long time = System.currentTimeMillis() / 1000;
        final File h264File = new File(dstDir, "examplesoft_" + time + ".h264");
        final File indexFile = new File(dstDir, "examplesoft_" + time + ".index");
        logger.info("index:<{}>", indexFile);
        logger.info("h264:<{}>", h264File);
        try {
            h264Stream = new FileOutputStream(h264File);
            indexStream = new DataOutputStream(new FileOutputStream(indexFile));
        } catch (Exception ex) {
            logger.warn("Failed to open file - {}", ex.getMessage());
        }
    }

    @Override
    public void onConfig(ByteBuffer buffer) {
        try {
            frameSize = buffer.remaining();
            if (frameBuffer == null || frameBuffer.length < frameSize) {
                frameBuffer = new byte[frameSize];
            }
            // The mark and reset calls put the position back after the copy, so the next sink
            // reads the same bytes.
            buffer.mark();
            buffer.get(frameBuffer, 0, frameSize);
            buffer.reset();
            if (indexStream != null) {
                indexStream.writeInt(frameSize);
                indexStream.writeLong(0);
            }
            if (h264Stream != null) {
                h264Stream.write(frameBuffer, 0, frameSize);
            }
        } catch (Exception ex) {
            logger.warn("Failed to write file - {}", ex.getMessage());
        }
        super.onConfig(buffer);
    }

    @Override
    public void onEndOfStream() {
        try {
            if (indexStream != null) {
                indexStream.close();
            }
            if (h264Stream != null) {
                h264Stream.close();
            }
        } catch (Exception ex) {
            logger.warn("Failed to close file - {}", ex.getMessage());
        }
        super.onEndOfStream();
    }

    @Override
    public void onFrame(ByteBuffer buffer, long presentationTimeUs, int flags) {
        try {
            frameSize = buffer.remaining();
            if (frameBuffer == null || frameBuffer.length < frameSize) {
                frameBuffer = new byte[frameSize];
            }
            buffer.mark();
            buffer.get(frameBuffer, 0, frameSize);
            buffer.reset();
            // Each index record is 12 bytes: the byte count just copied, then the timestamp in
            // microseconds.
            if (indexStream != null) {
                indexStream.writeInt(frameSize);
                indexStream.writeLong(presentationTimeUs);
            }
            if (h264Stream != null) {
                h264Stream.write(frameBuffer, 0, frameSize);
            }
        } catch (Exception ex) {
            logger.warn("Failed to write file - {}", ex.getMessage());
        }
        super.onFrame(buffer, presentationTimeUs, flags);
    }
}
