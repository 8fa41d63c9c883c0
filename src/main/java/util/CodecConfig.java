/*
 * Two small byte helpers: hex formatting for logs, and conversion from an int to little-endian
 * bytes.
 */
package util;

import java.util.Locale;

/**
 * Helpers for codec configuration bytes.
 */
public final class CodecConfig {
    private CodecConfig() {
    }

    /**
     * The bytes as hex, space-separated, e.g. "11 90".
     */
    public static String format(byte[] data) {
        final StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The separator goes before every byte except the first, so there is no trailing
            // space, and an empty array gives an empty string.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // %02x on a byte prints its unsigned two-digit form, so (byte) 0x90, which is -112,
            // prints as "90".
            sb.append(String.format(Locale.US, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * v as 4 bytes, little-endian: 48000 gives 80 BB 00 00.
     */
    public static byte[] intToBytes(int v) {
        // The byte casts keep only the low 8 bits of each shift, so negative values come out in
        // two's complement: -1 gives FF FF FF FF.
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
