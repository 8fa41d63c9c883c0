/*
 * Copies each frame's bytes into a file and passes the frame on. The constructor opens the file
 * and truncates any existing one. If opening fails, output stays null and frames are still
 * forwarded, just not written. The stream is closed only in finalize.
 */
package com.galsario.media;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSink extends DataSink.DelegatingSink {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * Grows to the largest frame seen so far and is reused; a 4096-byte frame after a 1024-byte
     * one reallocates it once.
     */
    private byte[] scratch;
    private OutputStream output;

    public FileSink(DataSink next, File file) {
        super(next);

        logger.trace("+");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            logger.info("Open output file - {}", file.getAbsolutePath());
        } catch (FileNotFoundException e) {
            logger.warn("Failed to open output file - {}", e.getMessage());
        }
        output = fos;
    }

    @Override
    public void write(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
        logger.debug("flags:{} offset:{} size:{} timestamp:{}", frame.flags, frame.offset, frame.size, frame.timestamp);

        try {
            if (scratch == null || scratch.length < frame.size) {
                scratch = new byte[frame.size];
            }

            // data's position is left at frame.offset + frame.size when the frame is passed on. A
            // buffer shorter than that throws BufferUnderflowException, which is not caught here.
            data.position(frame.offset);
            data.get(scratch, 0, frame.size);

            OutputStream fos = this.output;
            if (null != fos) {
                fos.write(scratch, 0, frame.size);
            }
        } catch (IOException e) {
            logger.warn("Failed to write output file - {}", e.getMessage());
        }

        super.write(frame, data);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        logger.trace("+");

        try {
            OutputStream fos = this.output;
            if (null != fos) {
                fos.close();
            }
        } catch (Exception e) {
            logger.warn("Failed to close output file - {}", e.getMessage());
        }
    }
}
