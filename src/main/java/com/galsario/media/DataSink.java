package com.galsario.media;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

/**
 * Sink where receiving source data then process it.
 */
public interface DataSink {
    /**
     * Types of CODEC
     */
    enum Codec {
        PCM,
        CELT,
        OPUS,
        AAC
    }

    /**
     * Writes a data frame to the sink for processing.
     *
     * @param frame  Meta information about data flow, e.g. size, timestamp, etc.
     * @param data   Buffer containing data.
     */
    void write(@NonNull MediaFrame frame, @NonNull ByteBuffer data);

    /**
     * Configures sink with given data format.
     *
     * @param sampleRate   Number of sample frame per second.
     * @param sampleBits   Number of bits per sample.
     * @param sampleCount  Number of samples per frame.
     * @param channels     Number of channels.
     */
    void configure(int sampleRate, int sampleBits, int sampleCount, int channels);

    /**
     * Mutable holder with public, unvalidated fields. The constructor takes rate before bits.
     */
    class AudioConfig {
        public int sampleBits;
        public int sampleRate;
        public int frameSize;
        public int channels;

        public AudioConfig(int sampleRate, int sampleBits, int frameSize, int channels) {
            this.sampleRate = sampleRate;
            this.sampleBits = sampleBits;
            this.frameSize = frameSize;
            this.channels = channels;
        }


        @NonNull
        @Override
        public String toString() {
            return "<" +
                    Integer.toHexString(hashCode()) +
                    " sampleRate:" + sampleRate +
                    " sampleBits:" + sampleBits +
                    " frameSize:" + frameSize +
                    " channels:" + channels +
                    ">";
        }
    }

    /**
     * Factory to create customized structure by wrapping original sink.
     *
     * @param <T>   Type of sink to create.
     */
    interface SinkFactory<T extends DataSink> {
        /**
         * Receives the codec type and the downstream sink the result should wrap.
         */
        T create(Codec type, DataSink sink);
    }

    /**
     * Forwards both calls unchanged. With a null next, every write and configure is dropped.
     */
    class DelegatingSink implements DataSink {
        protected final DataSink next;

        public DelegatingSink(DataSink next) {
            this.next = next;
        }

        @Override
        public void write(@NonNull MediaFrame frame, @NonNull ByteBuffer data) {
            if (next != null)
                next.write(frame, data);
        }

        @Override
        public void configure(int sampleRate, int sampleBits, int sampleCount, int channels) {
            if (next != null)
                next.configure(sampleRate, sampleBits, sampleCount, channels);
        }
    }
}
