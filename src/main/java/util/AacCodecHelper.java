/*
 * Maps a sample rate and a channel count to the index values an AAC header stores. Both are pure
 * lookups with no state.
 */
package util;

/**
 * MPEG-4 audio numbers for AAC headers.
 */
public final class AacCodecHelper {
    /**
     * Position in this array is the index returned, so order matters: 44100 sits at 4 and 7350 at
     * 12.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    private AacCodecHelper() {
    }

    /**
     * The sampling frequency index, 0 for 96000 to 12 for 7350; 15 (an explicit rate) otherwise.
     */
    public static int getSampleRateIndex(int sampleRate) {
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                return i;
            }
        }
        // Any rate not in the table returns 15, including 0 and negative input.
        return 15;
    }

    /**
     * The channel configuration: 1 to 6 channels as themselves, 8 channels as 7; 0 otherwise.
     */
    public static int getChannelConfig(int channels) {
        if (channels >= 1 && channels <= 6) {
            return channels;
        }
        // 8 channels map to 7, while 7 channels, 0, negatives or more than 8 all give 0.
        return channels == 8 ? 7 : 0;
    }
}
