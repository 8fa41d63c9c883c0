/*
 * Chooses and creates a MediaCodec decoder for a mime type or a Decoder frame type.
 * DefaultCodecSelector asks the platform for its decoder of that type. BlacklistFallbackSelector
 * does the same, but swaps a decoder whose name is listed for the named software decoder.
 * SoftwareCodecSelector creates software decoders by fixed name. Each call returns a new codec
 * inside a CodecResult, and the caller must release it.
 */
package com.galsario.media.video;

import android.media.MediaCodec;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface MediaCodecSelector {
    CodecResult selectByMime(@NonNull String mime) throws IOException;

    CodecResult selectByType(final int type) throws IOException;

    class CodecBlacklist {
        private static final String[] BLACKLIST = {"ARC.h264.decode"};

        static boolean isBlacklisted(String codecName) {
            // Matching ignores case; a null or empty name is never blacklisted.
            if (!TextUtils.isEmpty(codecName)) {
                for (String name : BLACKLIST) {
                    if (name.equalsIgnoreCase(codecName))
                        return true;
                }
            }
            return false;
        }
    }

    abstract class BaseCodecSelector implements MediaCodecSelector {
        @Override
        public final CodecResult selectByType(final int type) throws IOException, IllegalArgumentException {
            // Only AVC and HEVC map to mime types; any other type is reported as an IOException.
            switch (type) {
                case Decoder.FrameTypes.TYPE_AVC: {
                    return selectByMime(MimeTypes.MIME_AVC);
                }
                case Decoder.FrameTypes.TYPE_HEVC: {
                    return selectByMime(MimeTypes.MIME_HEVC);
                }
                default: {
                    throw new IOException("Unsupported codec type:" + type);
                }
            }
        }
    }

    @RequiresApi(api = 16)
    class DefaultCodecSelector extends BaseCodecSelector {
        @Override
        public CodecResult selectByMime(@NonNull String mime) throws IOException, IllegalArgumentException {
            // createDecoderByType throws IOException when no decoder can be created and
            // IllegalArgumentException for an invalid mime.
            return new CodecResult(mime, MediaCodec.createDecoderByType(mime));
        }
    }

    @RequiresApi(api = 16)
    class BlacklistFallbackSelector extends BaseCodecSelector {
        private final Logger LOG = LoggerFactory.getLogger("ST-Media");

        @Override
        public CodecResult selectByMime(@NonNull String mime) throws IOException, IllegalArgumentException {
            CodecResult codec = new DefaultCodecSelector().selectByMime(mime);
            if ( (codec == null) || (codec.codec == null) ) {
                return null;
            }
            String codecName = codec.codec.getName();
            // The listed decoder is released before its replacement is created, so only one
            // instance remains.
            if ( CodecBlacklist.isBlacklisted(codecName) ) {
                LOG.info("MediaCodec fallback HW decoder({}) ==> ({})", codecName, "OMX.google.h264.decoder");
                codec.codec.release();
                return new MediaCodecSelector.SoftwareCodecSelector().selectByMime(mime);
            }
            return codec;
        }
    }

    @RequiresApi(api = 16)
    class SoftwareCodecSelector extends BaseCodecSelector {
        @Override
        public CodecResult selectByMime(@NonNull String mime) throws IOException, IllegalArgumentException {
            // Only the two mime strings in MimeTypes are accepted; anything else throws
            // IOException.
            switch (mime) {
                case MimeTypes.MIME_HEVC: {
                    return new CodecResult(mime, MediaCodec.createByCodecName("OMX.google.hevc.decoder"));
                }
                case MimeTypes.MIME_AVC: {
                    return new CodecResult(mime, MediaCodec.createByCodecName("OMX.google.h264.decoder"));
                }
                default: {
                    throw new IOException("Unsupport mimeType:+" + mime);
                }
            }
        }
    }

    /**
     * Pairs the requested mime with the codec created for it; the holder owns the codec and must
     * release it.
     */
    class CodecResult {
        public final String mimeType;
        public final MediaCodec codec;

        public CodecResult(String mimeType, MediaCodec codec) {
            this.mimeType = mimeType;
            this.codec = codec;
        }
    }

    interface MimeTypes {

        @Retention(RetentionPolicy.SOURCE)
        @interface MimeTypeDef {
        }

        /**
         * These strings are the mime values passed to createDecoderByType and matched by
         * SoftwareCodecSelector.
         */
        String MIME_AVC = "video/avc";
        String MIME_HEVC = "video/hevc";
    }
}
