/*
 * Converts each decoded YV12 frame to RGBA with the RenderScript YUV-to-RGB intrinsic and sends
 * the result to the viewport's Surface. A format change with a new size rebuilds the input and
 * output allocations. The output is bound to the surface lazily on the next frame, and a newly
 * created surface also forces rebinding. Frames that arrive while there is no surface are dropped.
 * The two helpers at the end format bytes as hex text for logging.
 */
package com.galsario.media.video;

import android.content.Context;
import android.graphics.ImageFormat;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import androidx.annotation.RequiresApi;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.KITKAT)
public class RenderScriptRenderer extends BaseRenderer {
    private final Logger LOG = LoggerFactory.getLogger("ST-Media");

    private boolean surfaceBound;
    private Surface surface;
    private byte[] frameBytes;

    private int width;
    private int height;
    private int rotation;

    private final RenderScript renderScript;
    private final ScriptIntrinsicYuvToRGB yuvToRgb;
    private Allocation inputAllocation;
    private Allocation outputAllocation;

    public RenderScriptRenderer(VideoViewport host, Context context) {
        super(host);
        LOG.trace("");
        // Starts at -1 so that a first format with rotation 0 still counts as a change and gets
        // logged.
        rotation = -1;
        renderScript = RenderScript.create(context);
        yuvToRgb = ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript));
    }

    @Override
    public void onFormatChanged(Decoder decoder, Decoder.VideoFormat vFormat) {
        super.onFormatChanged(decoder, vFormat);

        // Width and height start at 0, so the first format with a non-zero size builds the
        // allocations.
        if (width != vFormat.width || height != vFormat.height) {
            width = vFormat.width;
            height = vFormat.height;


            LOG.info("Video size changed {}x{}", width, height);

            Type.Builder yuvTypeBuilder = new Type.Builder(renderScript, Element.YUV(renderScript));
            yuvTypeBuilder.setX(width);
            yuvTypeBuilder.setY(height);
            // The input is typed as planar YV12, so copyFrom expects each frame in that
            // 12-bits-per-pixel layout at exactly this size.
            yuvTypeBuilder.setYuvFormat(ImageFormat.YV12);
            inputAllocation = Allocation.createTyped(renderScript, yuvTypeBuilder.create(), Allocation.USAGE_SCRIPT);
            yuvToRgb.setInput(inputAllocation);
            Type.Builder rgbaTypeBuilder = new Type.Builder(renderScript, Element.RGBA_8888(renderScript));
            rgbaTypeBuilder.setX(width);
            rgbaTypeBuilder.setY(height);
            outputAllocation = Allocation.createTyped(
                    renderScript,
                    rgbaTypeBuilder.create(),
                    Allocation.USAGE_IO_OUTPUT | Allocation.USAGE_SCRIPT);
            // The new output Allocation is bound to the surface on the next frame.
            surfaceBound = false;
        }

        if (rotation != vFormat.rotate) {
            rotation = vFormat.rotate;
            LOG.info("Video rotation changed {}", rotation);
        }
    }

    /**
     * Formats up to max bytes starting at index size as uppercase hex pairs, sixteen per line. The
     * count is cut to what remains after size, so a 20-byte array with size 8 and max 32 yields 12
     * bytes.
     */
    private String toHexString(final byte[] buf, final int size, final int max) {
        StringBuffer buffer = new StringBuffer();
        int i;
        for (i = 0; i < Math.min(max, buf.length - size); i++) {
            buffer.append(String.format(Locale.US, "%02X ", buf[size + i]));
            if ((i + 1) % 16 == 0)
                buffer.append("\n");
        }
        return buffer.toString().trim();
    }

    @Override
    public void onSurfaceDestroyed(Surface surface) {
        super.onSurfaceDestroyed(surface);
        LOG.trace("");
        this.surface = null;

    }

    @Override
    public void onFrame(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer buffer) {
        super.onFrame(decoder, info, buffer);

        if (surface == null) {
            return;
        }
        // Binding waits until a frame arrives because the allocation and the surface are each
        // replaced independently, and either change clears surfaceBound.
        if (!surfaceBound) {
            surfaceBound = true;
            outputAllocation.setSurface(surface);
        }

        // The scratch array only grows, so frames of equal or smaller size reuse it.
        if (frameBytes == null || frameBytes.length < info.size) {
            frameBytes = new byte[info.size];
        }

        ((Buffer) buffer).position(info.offset);
        // Reads info.size bytes starting at info.offset, which also advances the buffer's
        // position.
        buffer.get(frameBytes, 0, info.size);

        inputAllocation.copyFrom(frameBytes);
        yuvToRgb.forEach(outputAllocation);
        outputAllocation.ioSend();
    }

    @Override
    public void onSurfaceCreated(Surface surface) {
        super.onSurfaceCreated(surface);
        LOG.trace("");

        this.surface = surface;
        surfaceBound = false;
    }

    /**
     * Logs bytes from offset at debug level, sixteen lowercase hex pairs per line, with the rest
     * on a final line; the count is clamped to the bytes left after offset.
     */
    public void logHex(byte[] buffer, int offset, int size) {
        int currentSize = Math.min(size, buffer.length - offset);
        StringBuffer pline = new StringBuffer();
        int c = 0;
        for (int i = 0; i < currentSize; i++) {
            pline.append(String.format(Locale.US, "%02x", buffer[offset + i]));
            if (++c >= 16) {
                LOG.debug(pline.toString());
                pline = new StringBuffer();
                c = 0;
            } else
                pline.append(" ");
        }
        LOG.debug(pline.toString());
    }

}
