package com.galsario.m360;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This class holds SPS and PPS NAL units and builds an AVC decoder
 * configuration record from them.
 *
 * This class also holds a helper routine to convert H.264 start codes
 * to length prefixed NAL units.
 */

public class AvcDecoderConfig {

    private final List<ByteBuffer> spsList = new ArrayList<ByteBuffer>();
    private final List<ByteBuffer> ppsList = new ArrayList<ByteBuffer>();

    private int profile;
    private int level;
    private int nalLengthSizeMinusOne;
    private int compatibility;
    private int constraintFlags;

    /**
     * Convert H.264 start codes in place to avcc format which places the NAL unit length at the start.
     *
     * @param buf   array holding the data to convert
     * @param start start of processing (in bytes)
     * @param end   end of processing (in bytes)
     */
    public static void convertStartCodes(byte[] buf, int start, int end) {
        // Only the four-byte start code is matched, so each length can overwrite its start code in
        // place. A three-byte start code is not found and stays inside the previous NAL unit.
        byte[] START_CODE = {0, 0, 0, 1};
        int currentNALUStart = findStartCode(buf, START_CODE, start, end);
        while (currentNALUStart != -1) {
            int nextNALUStart = findStartCode(buf, START_CODE, currentNALUStart + START_CODE.length, end);
            // The length excludes the 4-byte prefix, and the last NAL unit runs to end. Example:
            // start codes at 0 and 10 give a length of 10 - 0 - 4 = 6.
            int lengthNALU = (nextNALUStart != -1 ? nextNALUStart : end) - currentNALUStart - START_CODE.length;
            // The length is written big-endian over the four start code bytes.
            buf[currentNALUStart] = (byte) ((lengthNALU >> 24) & 0xFF);
            buf[currentNALUStart + 1] = (byte) ((lengthNALU >> 16) & 0xFF);
            buf[currentNALUStart + 2] = (byte) ((lengthNALU >> 8) & 0xFF);
            buf[currentNALUStart + 3] = (byte) (lengthNALU & 0xFF);
            currentNALUStart = nextNALUStart;
        }
    }

    /**
     * Find the index of a sub-array ('pat') within a given byte array ('buf').
     *
     * @return byte index from start of 'buf' or -1 if not found.
     * @param buf   Array to find 'pat'
     * @param pat   Array to search for within 'buf'
     * @param start Start of search within 'buf'
     * @param end   End of search within 'buf'
     */
    static int findStartCode(byte[] buf, byte[] pat, int start, int end) {
        outer:
        while (start < (end - pat.length)) {
            for (int i = 0; i < pat.length; i++) {
                if (buf[start + i] != pat[i]) {
                    start++;
                    continue outer;
                }
            }
            return start;
        }
        return -1;
    }

    public void addPps(byte[] pps) {
        ppsList.add(ByteBuffer.wrap(pps));
    }

    // Helper routines to place Sequence Parameters and
    // Picture Parameters in AvcC format

    public void addSps(byte[] sps) {
        spsList.add(ByteBuffer.wrap(sps));
    }

    public int computeSize() {
        // The header holds the five bytes before the SPS entries plus one SPS count byte and one
        // PPS count byte. Each entry also adds a 2-byte length. Example: one 10-byte SPS and one
        // 4-byte PPS give 7 + 12 + 6 = 25.
        int retSize = 7; // header
        for (ByteBuffer buff : spsList) {
            // The whole backing array is counted, not the buffer's position or limit.
            retSize += (2 + (buff.array()).length);
        }
        for (ByteBuffer buff : ppsList) {
            retSize += (2 + (buff.array()).length);
        }
        return retSize;
    }

    public void clear() {
        spsList.clear();
        ppsList.clear();
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setConstraintFlags(int constraintFlags) {
        this.constraintFlags = constraintFlags;
    }

    public void setNalLengthSizeMinusOne(int nalLengthSizeMinusOne) {
        this.nalLengthSizeMinusOne = nalLengthSizeMinusOne;
    }

    public void setCompatibility(int compatibility) {
        this.compatibility = compatibility;
    }

    public void setProfile(int profile) {
        this.profile = profile;
    }

    /**
     * Write the Avecc format to an OutputStream object.
     *
     * @param out OutputStream object to receive the avecc formatted byte stream
     * @throws IOException If the SPS or PPS count is invalid or writing fails
     */
    public void writeTo(final OutputStream out) throws IOException {
        // The SPS count must fit the 5-bit field of byte 5 and the PPS count must fit one byte.
        // Zero of either is rejected.
        if ((spsList.size() == 0) || (spsList.size() > 31)) throw new IOException("SPS invalid");
        if ((ppsList.size() == 0) || (ppsList.size() > 255)) throw new IOException("PPS invalid");

        byte[] body = new byte[computeSize()];
        int next = 0;
        body[next++] = 1; // [0] configuration version
        body[next++] = (byte) (profile & 0xFF);  // [1]
        body[next++] = (byte) (compatibility & 0xFF); // [2] constraint flags
        body[next++] = (byte) (level & 0xFF); // [3]
        // The top six bits are set to 1, and the low two bits carry the NAL length size minus one.
        body[next++] = (byte) (0xFC | (nalLengthSizeMinusOne & 0x3)); // [4]
        body[next++] = (byte) (0xE0 | (spsList.size() & 0x1F)); // [5]
        for (ByteBuffer b : spsList) {
            byte[] x = b.array();
            // Each parameter set gets a 16-bit big-endian length, so bits above 0xFFFF are
            // dropped.
            body[next++] = (byte) ((x.length >> 8) & 0xFF);
            body[next++] = (byte) (x.length & 0xFF);
            System.arraycopy(x, 0, body, next, x.length);
            next += x.length;
        }
        body[next++] = (byte) (ppsList.size() & 0xFF);
        for (ByteBuffer b : ppsList) {
            byte[] x = b.array();
            body[next++] = (byte) ((x.length >> 8) & 0xFF);
            body[next++] = (byte) (x.length & 0xFF);
            System.arraycopy(x, 0, body, next, x.length);
            next += x.length;
        }
        // With a null stream the record is still built and checked, but nothing is written.
        if (out != null) {
            out.write(body, 0, next);
        }
    }
}
