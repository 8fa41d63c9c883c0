/*
 * Wraps another source and records each frame it reads to two files in external storage. The frame
 * bytes are appended to a data file. For each frame, a 4-byte size and an 8-byte timestamp are
 * written big-endian to an index file. open() recreates both files before opening the wrapped
 * source, and close() closes them before closing it. File errors are only logged, so recording can
 * stop while reads still pass through.
 */
package com.galsario.media.video;

import android.os.Environment;

import androidx.annotation.NonNull;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordingVideoFrameSource extends VideoFrameSource.ForwardingVideoFrameSource {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * Fixed paths; each open() deletes and recreates the files, so a new session overwrites the
     * previous recording.
     */
    private final String dataPath = Environment.getExternalStorageDirectory() + "/libVideo.h264";
    private final String indexPath = Environment.getExternalStorageDirectory() + "/libVideo.index";

    private File dataFile;
    private File indexFile;
    private FileOutputStream dataStream;
    private DataOutputStream indexStream;


    public RecordingVideoFrameSource(VideoFrameSource source) {
        super(source);
    }

    /**
     * Unlike the interface, an IllegalStateException from the wrapped source is logged and turned
     * into a null result.
     */
    @Override
    public Decoder.VideoBufferInfo read(@NonNull ByteBuffer buffer) {
        Decoder.VideoBufferInfo bufferInfo = null;
        try {
            bufferInfo = super.read(buffer);
        } catch (IllegalStateException e) {
            logger.warn("IllegalStateException:\n", e);
        }

        // Frames whose buffer has no accessible backing array are returned without being recorded.
        if (bufferInfo != null && dataStream != null && indexStream != null && buffer.hasArray()) {
            try {
                logger.debug("recorder file is write");
                final int size = bufferInfo.size;
                final long pts = bufferInfo.pts;
                final int offset = bufferInfo.offset;
                // Writes size bytes starting at info.offset in the array, not at the buffer's
                // position; e.g. a 1500-byte frame with timestamp 33000 adds 1500 bytes to the
                // data file and 12 to the index.
                dataStream.write(buffer.array(), offset, size);
                indexStream.writeInt(size);
                indexStream.writeLong(pts);
            } catch (IOException e) {
                logger.warn("Exception:\n", e);
            }
        }

        return bufferInfo;
    }

    @Override
    public void close() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (IOException e) {
                logger.warn("Exception:\n", e);
            }
        }

        if (indexStream != null) {
            try {
                indexStream.close();
            } catch (IOException e) {
                logger.warn("Exception:\n", e);
            }
        }
        logger.debug("recorder file is close");
        super.close();
    }

    @Override
    public void open() {
        dataFile = new File(dataPath);
        indexFile = new File(indexPath);

        try {
            if (dataFile.exists() && !dataFile.delete()) {
                logger.warn("Delete video data file:{} failed", dataFile);
            }
            if (indexFile.exists() && !indexFile.delete()) {
                logger.warn("Delete video index file:{} failed", indexFile);
            }

            if (!dataFile.createNewFile()) {
                logger.warn("Create video data file:{} failed", dataFile);
            }

            if (!indexFile.createNewFile()) {
                logger.warn("Create video index file:{} failed", indexFile);
            }
            // If either stream fails to open, the null check in read() skips recording for the
            // whole session.
            dataStream = new FileOutputStream(dataFile);
            indexStream = new DataOutputStream(new FileOutputStream(indexFile));
        } catch (Exception e) {
            logger.warn("Exception:\n", e);
        }
        logger.debug("recorder file is open");
        super.open();
    }
}
