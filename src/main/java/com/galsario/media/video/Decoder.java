/*
 * Base for video decoders that holds an input source, an output callback, a Surface, the current
 * video format and a decode mode. open(mode) opens the input, unless async output is set, and
 * records the mode. reset closes the input, clears the format and returns to UNDEFINED. Subclasses
 * pull data with decodeInput and readFormat and push results through dispatchOutput,
 * notifyOutputReady and onFormatChanged. inputLock guards the input reference, outputLock guards
 * the output and format, and the instance monitor serializes reset, open and setSurface.
 */
package com.galsario.media.video;

import android.view.Surface;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Decoder {

    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    /**
     * TYPE_AVC and TYPE_HEVC are the types MediaCodecSelector.selectByType maps to a decoder; it
     * throws IOException for any other value.
     */
    public interface FrameTypes {
        int TYPE_AVC = 0;
        int TYPE_HEVC = 1;
        int TYPE_2 = 2;
        int TYPE_3 = 3;

        @Retention(RetentionPolicy.SOURCE)
        @interface FrameTypeDef {
        }
    }

    /**
     * The flags are distinct bits, so they can be combined in one value and tested with hasFlag.
     */
    public static int FLAG_NONE = 0;
    public static int FLAG_ONE = 1;
    public static int FLAG_CODEC_CONFIG = 2;
    public static int FLAG_END_OF_STREAM = 4;
    public static int FLAG_FORMAT_CHANGED = 8;

    /**
     * Decoder output frame/nal data info
     */
    @Keep
    public static class VideoBufferInfo {
        public int flags;
        public int offset;
        public int size;
        public long pts;

        public VideoBufferInfo() {
        }

        public VideoBufferInfo(int flags, int offset, int size, long pts) {
            this.flags = flags;
            this.offset = offset;
            this.size = size;
            this.pts = pts;
        }

        public boolean hasFlag(int flag) {
           // True only when every bit of flag is set: flags 6 contains FLAG_CODEC_CONFIG (2) and
           // FLAG_END_OF_STREAM (4), and hasFlag(0) is always true.
           return (flags & flag) == flag;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("<");
            sb.append(Integer.toHexString(hashCode()));
            sb.append(" flags:").append(flags);
            sb.append(" offset:").append(offset);
            sb.append(" size:").append(size);
            sb.append(" pts:").append(pts);
            sb.append(">");
            return sb.toString();
        }
    }

    @Keep
    public static class VideoFormat {
        public int width;
        public int height;
        public int rotate;
        public int codec;

        public VideoFormat() {
            // -1 marks an unknown size, so isValid is false; codec 0 is the same value as
            // TYPE_AVC.
            this.width = -1;
            this.height = -1;
            this.rotate = -1;
            this.codec = 0;
        }

        /**
         * codec keeps the int default of 0.
         */
        public VideoFormat(int width, int height, int rotate) {
            this.width = width;
            this.height = height;
            this.rotate = rotate;
        }

        public VideoFormat(int width, int height, int rotate, int codec) {
            this.width = width;
            this.height = height;
            this.rotate = rotate;
            this.codec = codec;
        }

        public static boolean equals(Object o1, Object o2) {
            // A null-tolerant comparison: true when both are the same reference, including both
            // null, otherwise it delegates to o1.equals.
            return o1 == o2 || (o1 != null && o1.equals(o2));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // All four fields take part, matching hashCode, so equal formats hash alike.
            if ((o == null) || (getClass() != o.getClass())) return false;

            final VideoFormat format = (VideoFormat) o;

            if (width != format.width) return false;
            if (height != format.height) return false;
            if (rotate != format.rotate) return false;
            return codec == format.codec;
        }

        @Override
        public int hashCode() {
            int result = width;
            result = 31 * result + height;
            result = 31 * result + rotate;
            result = 31 * result + codec;
            return result;
        }

        /**
         * video width/height should not be -1
         */
        public boolean isValid() {
            // Only width and height are checked; a rotate of -1 still counts as valid.
            return (width != -1) && (height != -1);
        }

        @Override
        public String toString() {

            final StringBuilder sb = new StringBuilder();
            sb.append("<");
            sb.append(Integer.toHexString(hashCode()));
            sb.append(" width:").append(width);
            sb.append(" height:").append(height);
            sb.append(" rotate:").append(rotate);
            sb.append(" codec:").append(codec);
            sb.append(">");
            return sb.toString();
        }
    }

    public enum DecodeMode {
        UNDEFINED,
        BUFFER,
        SURFACE,
    }

    private ErrorListener errorListener;

    public interface ErrorListener {
        int ERROR_CODE_0 = 0;
        int ERROR_CODE_1 = 1;
        int ERROR_CODE_2 = 2;
        int ERROR_CODE_3 = 3;
        int ERROR_CODE_4 = 4;

        void onError(@ErrorCodeDef int errorCode, int codecType, String msg);

        @Retention(RetentionPolicy.SOURCE)
        @interface ErrorCodeDef {
        }
    }

    private boolean asyncOutput;

    private VideoFrameSource input;
    /**
     * Empty arrays are used purely as monitor objects.
     */
    private final byte[] inputLock = new byte[0];
    private DecoderCallback output;
    private final byte[] outputLock = new byte[0];

    private Surface surface;

    private VideoFormat format;

    private DecodeMode mode = DecodeMode.UNDEFINED;

    protected Decoder() {
    }

    private boolean updateMode(DecodeMode newMode) {
        if (mode != newMode) {
            mode = newMode;
            return true;
        }
        return false;
    }

    @androidx.annotation.ReturnThis
    public synchronized Decoder reset() {
        // Resetting an already idle decoder does nothing.
        if (DecodeMode.UNDEFINED == mode) {
            return this;
        }

        // The input is read under inputLock but closed outside it, so setInput or decodeInput are
        // not blocked by close; the reference is kept so a later open can reopen it.
        VideoFrameSource src = null;
        synchronized (inputLock) {
            if (input != null) {
                src = input;
            }
        }
        if(src != null)
        {
            src.close();
        }
        synchronized (outputLock) {
            // Clearing the format makes the next valid onFormatChanged count as new and notify the
            // output again.
            format = null;
        }
        updateMode(DecodeMode.UNDEFINED);

        return this;
    }

    public final VideoFormat getFormat() {
        return format;
    }

    public final VideoFrameSource getInput() {
        return input;
    }

    protected final DecodeMode getMode() {
        return mode;
    }

    protected final Surface getSurface() {
        return surface;
    }

    public final boolean isAsync() {
        return asyncOutput;
    }

    protected void notifyError(@ErrorListener.ErrorCodeDef int errCode, int codecType, String msg) {
        if (errorListener != null) {
            errorListener.onError(errCode, codecType, msg);
        }
    }

    @androidx.annotation.ReturnThis
    public synchronized Decoder open(DecodeMode newMode) {
        if ((newMode == null) || (DecodeMode.UNDEFINED == newMode)) {
            throw new IllegalArgumentException("Illegal Mode");
        }
        // Opening in the current mode is a no-op. Switching from BUFFER to SURFACE opens the input
        // again without closing it first.
        if (mode != newMode) {
            if (!isAsync()) {
                VideoFrameSource src = null;
                synchronized (inputLock) {
                    if (input != null) {
                        src = input;
                    }else {
                        // Without an input, a synchronous open throws and leaves the mode
                        // unchanged.
                        throw new IllegalStateException("Illegal DecoderInput");
                    }
                }
                src.open();
            }
            updateMode(newMode);
        }
        return this;
    }

    protected final VideoBufferInfo decodeInput(ByteBuffer buffer) {
        // Null is returned when no input is set or the source throws IllegalStateException; other
        // exceptions reach the caller.
        VideoBufferInfo frame = null;
        VideoFrameSource src = null;
        synchronized (inputLock) {
            if (input != null) {
                src = input;
            }
        }
        if(src != null)
        {
            try {
                frame = src.read(buffer);
            }catch (IllegalStateException ex)
            {
                LOG.warn("IllegalStateException:\n", ex);
                frame = null;
            }
        }
        return frame;
    }

    protected final VideoFormat readFormat() {
        // Same pattern as decodeInput: null when no input is set or the source is in an illegal
        // state.
        VideoFormat format = null;
        VideoFrameSource src = null;
        synchronized (inputLock) {
            if (input != null) {
                src = input;
            }
        }
        if(src != null)
        {
            try {
                format = src.getFormat();
            }
            catch (IllegalStateException ex) {
                LOG.warn("IllegalStateException:\n", ex);
                format = null;
            }
        }
        return format;
    }

    protected final void dispatchOutput(VideoBufferInfo info, ByteBuffer data) {
        // The callback runs while outputLock is held, so setOutput and onFormatChanged wait until
        // it returns. Frames are discarded with a warning when no output is set.
        synchronized (outputLock) {
            if (output != null)
                output.onFrame(this, info,data);
            else {
                LOG.warn("DecoderOutput not assigned");
            }
        }
    }

    protected void notifyOutputReady() {
        synchronized (outputLock) {
            if (output != null) {
                output.onOpened(this);
            }else {
                LOG.warn("DecoderOutput not assigned");
            }
        }
    }

    protected final void onFormatChanged(VideoFormat newFormat) throws IllegalStateException {
        // Null or invalid formats are ignored, so -1 sizes never reach the output.
        if ( (newFormat == null) || !newFormat.isValid() ) {
            return;
        }
        synchronized (outputLock) {
            boolean refreshOutput = false;
            if (format == null) {
                // Keep a private copy instead of holding the caller's instance
                format = new VideoFormat(newFormat.width, newFormat.height, newFormat.rotate, newFormat.codec);
                refreshOutput = true;
            } else if (!format.equals(newFormat)) {
                format.width = newFormat.width;
                format.height = newFormat.height;
                format.rotate = newFormat.rotate;
                format.codec = newFormat.codec;
                refreshOutput = true;
            }

            if (refreshOutput) {
                // The callback receives the caller's instance, not the stored copy.
                if (output != null)
                    output.onFormatChanged(this, newFormat);
                else {
                    LOG.warn("DecoderOutput not assigned");
                }
            }
        }
    }

    public Decoder self() {
        return this;
    }

    /**
     * @param async Asynchronous mode output
     */
    public final Decoder setAsync(boolean async) {
        // When true, open does not open the input.
        this.asyncOutput = async;
        return this;
    }

    public final Decoder setErrorListener(ErrorListener listener) {
        errorListener = listener;
        return this;
    }

    /**
     * @param decoderInput Decoder specific input
     */
    @androidx.annotation.ReturnThis
    public final Decoder setInput(VideoFrameSource decoderInput) {
        synchronized (inputLock) {
            // Replacing the input neither closes the old source nor opens the new one.
            this.input = decoderInput;
        }
        return this;
    }

    /**
     * @param decoderOutput Decoder specific output. Could be null
     */
    @androidx.annotation.ReturnThis
    public final Decoder setOutput(@Nullable DecoderCallback decoderOutput) {
        synchronized (outputLock) {
            output = decoderOutput;
            // A newly set output is told the current valid format at once instead of waiting for
            // the next change.
            if ((format != null) && format.isValid()) {
                if (output != null)
                    output.onFormatChanged(this, format);
            }
        }
        return this;
    }


    /**
     * @param s Surface
     */
    @androidx.annotation.ReturnThis
    public synchronized Decoder setSurface(@Nullable Surface s) {
        LOG.info("surface:{}", s);
        // The Surface is only stored; subclasses read it through getSurface.
        surface = s;
        return this;
    }

}
