/*
 * Formats EGL state for diagnostics. describeConfig reads a fixed list of config attributes into
 * one "name=value" string, and eglException wraps the calling thread's pending EGL error code in a
 * GLException. Both are static and keep no state between calls.
 */
package egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.GLException;

import java.util.Locale;

/**
 * Describes EGL configurations and errors for logs and exceptions.
 */
public final class EglUtils {
    /**
     * ATTRIBUTES and NAMES are parallel arrays, with NAMES[i] labelling ATTRIBUTES[i]. They must
     * change together, or the loop mislabels values or runs past the shorter array.
     */
    private static final int[] ATTRIBUTES = {EGL14.EGL_RED_SIZE, EGL14.EGL_GREEN_SIZE, EGL14.EGL_BLUE_SIZE,
            EGL14.EGL_ALPHA_SIZE, EGL14.EGL_DEPTH_SIZE, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_SURFACE_TYPE};
    private static final String[] NAMES = {"red", "green", "blue", "alpha", "depth", "renderable", "surface"};

    private EglUtils() {
    }

    /**
     * The config's channel sizes and types; an attribute that cannot be read shows as "?".
     */
    public static String describeConfig(EGLDisplay display, EGLConfig config) {
        final StringBuilder sb = new StringBuilder();
        // A single one-element buffer is reused for every attribute, so value[0] may still hold
        // the previous attribute's number when a read fails.
        final int[] value = new int[1];
        for (int i = 0; i < ATTRIBUTES.length; i++) {
            boolean read;
            try {
                // A false return and a thrown runtime exception both count as unreadable. In
                // either case the stale buffer is not printed, which gives output such as "red=8
                // green=8 ... surface=?".
                read = EGL14.eglGetConfigAttrib(display, config, ATTRIBUTES[i], value, 0);
            } catch (RuntimeException e) {
                read = false;
            }
            sb.append(NAMES[i]).append('=').append(read ? Integer.toString(value[0]) : "?").append(' ');
        }
        // trim removes the trailing space that the last entry's append leaves.
        return sb.toString().trim();
    }

    /**
     * The last EGL error on this thread, as an exception to attach as a cause.
     */
    public static Throwable eglException(EGLDisplay display) {
        final int error = EGL14.eglGetError();
        // Locale.US keeps the hex formatting independent of the device locale, so an error of 255
        // prints as "0xff". The display is shown through its toString.
        return new GLException(error, String.format(Locale.US, "EGL error 0x%x on display %s", error, display));
    }
}
