/*
 * Renders frames from a SurfaceTexture-backed input Surface onto any number of output Surfaces
 * with OpenGL ES 1.x fixed-function calls, all on one dedicated render thread. Public methods hand
 * their GL work to that thread's handler, so the EGL display, context, output map and texture
 * state are touched from that thread alone. The constructor initializes EGL and chooses a config.
 * start creates the context and, once an output and a nonzero size exist, the input surface, which
 * is announced through the superclass. Each arriving frame is latched into an external texture and
 * drawn to outputs whose callback asks for it; stop and removal of the last output tear the input
 * down again.
 */
package com.galsario.media.video;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES10;
import android.opengl.GLES11;
import android.opengl.GLES11Ext;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import egl.EglUtils;

/**
 * Receives the pipeline's output Surfaces through the overridden
 * onSurfaceCreated/onSurfaceDestroyed, while the superclass versions are called with its own input
 * Surface so the pipeline learns where to write frames.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class GlRenderer extends MediaPipeline.SurfaceOutput {
    private static final Logger logger = LoggerFactory.getLogger("ST-Media");

    /**
     * Debug switches read on the render thread: EGL extension and config listing happen in the
     * constructor's init task, GL extension listing during input surface creation.
     */
    public static boolean logEglExtensions = false;
    public static boolean logEglConfigs = false;
    public static boolean logGlExtensions = false;

    /**
     * Outputs keyed by the app Surface, each wrapping its EGL window surface; read and changed
     * only in render-thread tasks or in the frame listener, which also runs there.
     */
    private final Map<Surface,OutputSurface> outputs = new HashMap<>();

    /**
     * Handler of the "render" HandlerThread; every EGL and GL call in this class is made from its
     * thread, where the context is made current.
     */
    private final Handler glHandler;
    /**
     * EGL_NO_CONTEXT until start's task creates it and again after stop; drawToSurface and
     * createInputSurface refuse to run while it is unset.
     */
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    /**
     * Set by the constructor's task; stays null if config choice threw, and then start's task does
     * nothing.
     */
    private EGLConfig eglConfig;

    /**
     * Both null while no input exists; releaseInput clears them and createInputSurface refuses to
     * run unless both are null.
     */
    private SurfaceTexture surfaceTexture;
    private Surface inputSurface;

    /**
     * Per-frame transform from SurfaceTexture, written by the frame listener and loaded as the GL
     * texture matrix in every draw.
     */
    private final float[] texMatrix = new float[16];

    /**
     * Input buffer size from setSize; applied only when the input surface is created, and creation
     * is skipped while either is zero.
     */
    private int width;
    private int height;
    /**
     * Last rotation applied, in degrees; 0 at first and reused when the vertex buffer is built at
     * input creation.
     */
    private int rotation;

    /**
     * GL names for the vertex buffer and external texture; zero means not generated.
     */
    private int bufferId;
    private int textureId;

    /**
     * Per-output hooks: shouldDraw is asked on every incoming frame, and onFrameDrawn fires only
     * after a successful buffer swap. Outputs attached with a null callback are drawn only through
     * requestDraw.
     */
    public interface FrameCallback {
        boolean shouldDraw();
        void onFrameDrawn();
    }

    /**
     * Read when the constructor's init task runs on the render thread, not at construction, and
     * only that once.
     */
    public ConfigChooser configChooser = new Es3ConfigChooser();

    /**
     * Registered on the render handler, so callbacks arrive on the GL thread; the thread check
     * enforces that because updateTexImage needs the context current on that thread.
     */
    private final SurfaceTexture.OnFrameAvailableListener frameListener =
        new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public synchronized void onFrameAvailable(SurfaceTexture texture) {
                if (glHandler.getLooper() != Looper.myLooper()) {
                    throw new RuntimeException("Should run in GL thread");
                }

                //
                // check current release status
                //
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //
                    // api >= 26
                    //
                    if (texture.isReleased()) {
                        // A callback already queued before releaseInput can still arrive; a
                        // released texture must not be updated.
                        return;
                    }
                } else {
                    //
                    // api < 26
                    //
                    if (texture != surfaceTexture) {
                        // Below API 26 there is no isReleased, so identity with the current field
                        // is used instead: releaseInput nulls it and a later input gets a new
                        // SurfaceTexture, so a stale one fails the check.
                        return;
                    }
                }

                //
                // update surface texture
                //
                texture.updateTexImage();
                // updateTexImage latches the newest frame into textureId; its transform is copied
                // into texMatrix and shared by every output drawn for this frame.
                texture.getTransformMatrix(texMatrix);
                //
                // OutputSurface redraw, only for outputs whose callback asks for it
                //
                for (Surface surface : outputs.keySet()) {
                    OutputSurface output = outputs.get(surface);
                    FrameCallback callback = output.getFrameCallback();
                    // An output with no callback is skipped here, so a new frame reaches it only
                    // via requestDraw; each draw makes that output's EGL surface current in turn.
                    if (callback != null && callback.shouldDraw()) {
                        drawToSurface(surface);
                    }
                }

                return;
            }
        };

    /**
     * Tears down the input side. The pipeline is told the input Surface is gone before it is
     * released, and the frame listener is detached before the SurfaceTexture is released so no new
     * callback is posted for it. Runs on the render thread, where the GL deletes need the context
     * current.
     */
    private void releaseInput() {
        if (inputSurface != null) {
            logger.debug("release input surface:{}", inputSurface);
            super.onSurfaceDestroyed(inputSurface);
            inputSurface.release();
            inputSurface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId != 0) {
            int[] textures = new int[1];
            textures[0] = textureId;
            GLES10.glDeleteTextures(1, textures, 0);
        }
        if (bufferId != 0) {
            int[] buffers = new int[1];
            buffers[0] = bufferId;
            GLES11.glDeleteBuffers(1, buffers, 0);
        }
    }
    /**
     * Rewrites the quad's vertex buffer so the texture appears rotated by a multiple of 90
     * degrees; positions stay at the clip-space corners and only the u,v pairs move. Negative
     * values are raised by 360 until non-negative, then reduced mod 360: -90 gives 270, 450 gives
     * 90, and 45 throws IllegalArgumentException. Does nothing before createInputSurface has
     * generated bufferId.
     */
    private void updateVertexBuffer(int rotation) {
        if (bufferId == 0) {
            logger.warn("no bufferId");
            return;
        }

        while (rotation < 0) rotation += 360;
        int normalized = rotation%360;

        float[] coordinates;
        // Vertices run bottom-left, top-left, bottom-right, top-right, which the 4-vertex triangle
        // strip in drawToSurface turns into two triangles covering the whole viewport.
        switch (normalized) {
            case 0:
                coordinates = new float[] {
                    //    x      y     u     v
                        -1.f, -1.f, 0.f, 0.f,
                        -1.f,  1.f, 0.f, 1.f,
                         1.f, -1.f, 1.f, 0.f,
                         1.f,  1.f, 1.f, 1.f
                };
                break;

            case 90:
                // u,v move one corner around compared with case 0: the bottom-left vertex now
                // samples (0,1).
                coordinates= new float[] {
                    //    x      y     u     v
                        -1.f, -1.f, 0.f, 1.f,
                        -1.f,  1.f, 1.f, 1.f,
                         1.f, -1.f, 0.f, 0.f,
                         1.f,  1.f, 1.f, 0.f
                };
                break;

            case 180:
                // Each corner samples the diagonally opposite texture corner.
                coordinates= new float[] {
                    //    x      y     u     v
                        -1.f, -1.f, 1.f, 1.f,
                        -1.f,  1.f, 1.f, 0.f,
                         1.f, -1.f, 0.f, 1.f,
                         1.f,  1.f, 0.f, 0.f
                };
                break;

            case 270:
                coordinates= new float[] {
                    //    x      y     u     v
                        -1.f, -1.f, 1.f, 0.f,
                        -1.f,  1.f, 0.f, 0.f,
                         1.f, -1.f, 1.f, 1.f,
                         1.f,  1.f, 0.f, 1.f
                };
                break;
            default:
                throw new IllegalArgumentException("invalid rotation: " + rotation);
        }

        //
        // vtx_fmt: interleaved [x y u v] per vertex, 16 bytes stride
        //
        ByteBuffer vtxBuf = ByteBuffer.allocateDirect(4 * 4 * 4).order(ByteOrder.nativeOrder());
        // 4 vertices x 4 floats x 4 bytes = 64 bytes in native order; the FloatBuffer view writes
        // through without moving vtxBuf's position, so the whole buffer is uploaded from offset 0.
        vtxBuf.asFloatBuffer().put(coordinates);

        //
        // redefine vertex's data
        //
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, bufferId);
        // glBufferData replaces the whole store on each call; the pointer calls below take byte
        // offsets into the bound buffer: x,y at 0 and u,v at 8, each vertex 16 bytes apart.
        GLES11.glBufferData(GLES11.GL_ARRAY_BUFFER, vtxBuf.capacity(), vtxBuf, GLES11.GL_STATIC_DRAW);
        // map v_pos
        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 16, 0);
        // map v_tex
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 16, 8);
        //
        return;
    }


    /**
     * Draws the latest latched texture as a full-viewport quad into one output and presents it.
     * Returns with only a log when the Surface is unknown, the context is not started or
     * eglMakeCurrent fails. Relies on the vertex buffer, client states and enabled texture target
     * left set up by createInputSurface and updateVertexBuffer.
     */
    private void drawToSurface(Surface surface) {
        OutputSurface output = outputs.get(surface);
        if (output == null) {
            logger.warn("no output");
            return;
        }

        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            logger.warn("not started");
            return;
        }

        EGLSurface eglSurface = output.getEglSurface();
        // Binding this output's surface as draw and read target directs the following GL calls at
        // it; one context serves all outputs.
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            int error = EGL14.eglGetError();
            logger.error("eglMakeCurrent failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
            return;
        }

        //
        // clear frame render buffer
        //
        GLES10.glClearColor(0.f, 0.f, 0.f, 1.f);
        GLES10.glClear(GLES10.GL_COLOR_BUFFER_BIT);

        //
        // draw the texture to render buffer
        //
        GLES10.glActiveTexture(GLES10.GL_TEXTURE0);
        // A SurfaceTexture's texture must be bound on the external OES target, which
        // createInputSurface enabled for fixed-function texturing.
        GLES10.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, this.textureId);

        // copy texture matrix
        GLES10.glMatrixMode(GLES10.GL_TEXTURE);
        // Fixed-function texturing multiplies each u,v by the texture matrix, so the
        // SurfaceTexture transform is applied here while rotation comes from the vertex data.
        GLES10.glLoadMatrixf(texMatrix, 0);

        // Viewport uses the size captured when the output was created, so the quad stretches to
        // fill that surface.
        GLES10.glViewport(0, 0, output.getWidth(), output.getHeight());
        GLES10.glDrawArrays(GLES10.GL_TRIANGLE_STRIP, 0, 4);

        //
        // commit render to surface
        //
        if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            // A failed swap returns before onFrameDrawn, so the callback only counts frames
            // actually presented.
            int error = EGL14.eglGetError();
            logger.error("eglSwapBuffers failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
            return;
        }

        FrameCallback callback = output.getFrameCallback();
        if (callback != null) {
            callback.onFrameDrawn();
        }
        return;
    }

    /**
     * Builds the input side, using the given output's EGL surface only to make the context
     * current. Returns early with a warning unless the context exists, setSize gave nonzero width
     * and height, and no input exists yet; start and attachOutputListener both call it so
     * whichever comes last succeeds. Afterwards the pipeline holds the new input Surface and
     * frames arrive through frameListener.
     */
    private void createInputSurface(EGLSurface eglWriteSurface) {
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            logger.warn("no context");
            return;
        }

        if ((width == 0) || (height == 0)) {
            logger.warn("no valid size");
            return;
        }

        if ((surfaceTexture != null) || (inputSurface != null)) {
            logger.warn("already created");
            return;
        }

        //
        // settup context
        //  assign context as current renderer
        //
        if (!EGL14.eglMakeCurrent(eglDisplay, eglWriteSurface, eglWriteSurface, eglContext)) {
            final int error = EGL14.eglGetError();
            logger.error("eglMakeCurrent failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
            return;
        }

        //
        // opengl es context descriptive
        //
        try {
            // log Open GL ES information
            logger.debug("GLES Vendor:<{}>", GLES10.glGetString(GLES10.GL_VENDOR));
            logger.debug("GLES Renderer:<{}>", GLES10.glGetString(GLES10.GL_RENDERER));
            logger.debug("GLES Version:<{}>", GLES10.glGetString(GLES10.GL_VERSION));

            // glGetString may return null, which the split would turn into an exception; the
            // surrounding catch logs it and lets setup continue.
            if (logGlExtensions) {
                String[] extensions = GLES10.glGetString(GLES10.GL_EXTENSIONS).split(" ");
                logger.debug("GLES Extensions:{}",extensions.length);
                for (int i=0; i<extensions.length; i++) {
                    logger.debug("GLES Extensions[" + i + "]:" + extensions[i]);
                }
            }

            int size[] = new int[1];
            GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, size, 0);
            logger.debug("GLES MaxTextureSize:<{}>", size[0]);

            GLES10.glGetIntegerv(GLES10.GL_MAX_VIEWPORT_DIMS, size, 0);
            logger.debug("GLES MaxViewPortDims:<{}>", size[0]);
        } catch (Exception e) {
            logger.warn("Failed to read GLES info - {}", e.getMessage());
        }

        //
        // create texture
        //
        int[] textureIds = new int[1];
        GLES10.glGenTextures(1, textureIds, 0);
        // Kept for binding in every draw and for deletion in releaseInput.
        textureId = textureIds[0];

        //
        // setup texture
        //
        GLES10.glActiveTexture(GLES10.GL_TEXTURE0);
        GLES10.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Nearest filtering, and clamping so sampling never wraps at the 0..1 edges of the quad's
        // coordinates.
        GLES11.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_NEAREST);
        GLES11.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_NEAREST);
        GLES11.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
        // Turns on fixed-function texturing from the external target for every later draw with
        // this context.
        GLES10.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        //
        // create SurfaceTexture(input)
        //
        surfaceTexture = new SurfaceTexture(textureId);
        // Callbacks go to glHandler, which is why the listener may call GL directly; producer
        // buffers default to the size from setSize.
        surfaceTexture.setOnFrameAvailableListener(frameListener, glHandler);
        surfaceTexture.setDefaultBufferSize(width, height);
        // This Surface wraps the SurfaceTexture; passing it to super.onSurfaceCreated below hands
        // it to the pipeline as the place frames are written.
        inputSurface = new Surface(surfaceTexture);

        logger.debug("create input surface:{} width:{} height:{}",
                     inputSurface, width, height);

        // notify input surface is available
        super.onSurfaceCreated(inputSurface);

        //
        // create vertex buffer
        //
        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        // Client states stay enabled on the context, so drawToSurface only binds the texture and
        // draws.
        GLES10.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

        // create vertex buffer object
        int[] gles11Buffer = new int[1];
        GLES11.glGenBuffers(1, gles11Buffer, 0);
        // bufferId must be set before updateVertexBuffer, which returns early while it is zero;
        // the rotation stored by an earlier setRotation is applied here.
        bufferId = gles11Buffer[0];

        updateVertexBuffer(rotation);
        return;
    }

    /**
     * Starts the render thread and queues EGL display setup and config choice on it; the
     * constructor returns before that runs, and failures throw on the render thread rather than to
     * the caller, leaving eglConfig null.
     */
    public GlRenderer(MediaPipeline mediaPipeline) {
        super(mediaPipeline);

        //
        // create glHandler
        //
        final HandlerThread thread = new HandlerThread("render");
        thread.start();
        this.glHandler = new Handler(thread.getLooper());

        /*
         * OpenGLES initialization
         *
         * 1. setup EGL display and version
         * 2. choose EGL config
         */
        this.glHandler.post(new Runnable() {
            @Override
            public void run() {
                //
                // get EGL display
                //
                eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

                //
                // initialize display
                //
                final int[] major = new int[1];
                final int[] minor = new int[1];
                if (!EGL14.eglInitialize(eglDisplay, major, 0, minor, 0)) {
                    final int error = EGL14.eglGetError();
                    throw new GLException(error, "eglInitialize failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
                }
                logger.debug("EGL Major:<{}> Minor:<{}>", major[0], minor[0]);

                // Describing EGL
                logger.debug("EGL Vendor:<{}>", EGL14.eglQueryString(eglDisplay, EGL14.EGL_VENDOR));
                logger.debug("EGL Version:<{}>", EGL14.eglQueryString(eglDisplay, EGL14.EGL_VERSION));
                logger.debug("EGL ClientAPI:<{}>", EGL14.eglQueryString(eglDisplay, EGL14.EGL_CLIENT_APIS));

                if (logEglExtensions) {
                    String[] extensions = EGL14.eglQueryString(eglDisplay, EGL14.EGL_EXTENSIONS).split(" ");
                    logger.debug("EGL Extensions:{}",extensions.length);
                    for (int i=0; i<extensions.length; i++) {
                        logger.debug("EGL Extensions[" + i + "]:" + extensions[i]);
                    }
                }

                if (logEglConfigs) {
                    int[] nof_config = new int[1];
                    // The first call, with a null array, only reports the count; the second fills
                    // an array sized from it.
                    EGL14.eglGetConfigs(eglDisplay, null, 0, 0, nof_config, 0);
                    logger.debug("EGL Configs:{}", nof_config[0]);
                    EGLConfig[] eglConfigs = new EGLConfig[nof_config[0]];
                    EGL14.eglGetConfigs(eglDisplay, eglConfigs, 0, eglConfigs.length,nof_config, 0);
                    //
                    for(int i=0; i<eglConfigs.length; i++) {
                        logger.debug("EGL Config[{}]:{}\n{}", i,
                                     Integer.toHexString(eglConfigs[i].hashCode()),
                                     EglUtils.describeConfig(eglDisplay, eglConfigs[i]));
                    }
                }

                //
                // choose EGL config
                //
                int[] nof_config = new int[1];
                int[] eglAttributes = configChooser.getAttributes();
                // Only one slot is requested, so the first config EGL ranks for these attributes
                // is taken.
                EGLConfig[] eglConfigs = new EGLConfig[1];
                // try to get the best round of eglConfig
                if (!EGL14.eglChooseConfig(eglDisplay,
                                           eglAttributes, 0,
                                           eglConfigs, 0,
                                           eglConfigs.length, nof_config, 0) ) {
                    final int error = EGL14.eglGetError();
                    throw new RuntimeException("eglChooseConfig failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")",
                        EglUtils.eglException(eglDisplay));
                } else {
                    // eglChooseConfig can succeed yet match nothing; a zero count is treated as an
                    // error too.
                    if (nof_config[0] == 0) {
                        throw new RuntimeException("eglChooseConfig no config available", EglUtils.eglException(eglDisplay));
                    }
                    eglConfig = eglConfigs[0];
                    logger.debug("Choose EGL Config:{}\n{}", Integer.toHexString(eglConfig.hashCode()), EglUtils.describeConfig(eglDisplay, eglConfig));
                }
            }
        });
    }

    /**
     * Queues one redraw of the output with whatever frame was last latched; no new frame is pulled
     * from the input. Unknown surfaces, or a renderer not started, only log a warning.
     */
    public void requestDraw(@NonNull final Surface surface) {
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                drawToSurface(surface);
                return;
            }
        });
    }

    /**
     * -1 keeps the current rotation, as does an unchanged value; other values are stored and the
     * vertex buffer is rebuilt at once if it exists, or at the next input creation otherwise.
     * Values must reduce to a multiple of 90 in updateVertexBuffer.
     */
    public void setRotation(final int rotation) {
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((GlRenderer.this.rotation == rotation) || (rotation == -1)) {
                    return;
                }

                GlRenderer.this.rotation = rotation;
                updateVertexBuffer(rotation);
            }
        });
    }

    /**
     * Stores the input buffer size on the render thread; an existing input is not resized, the
     * size applies when createInputSurface next runs, and zero in either dimension blocks input
     * creation.
     */
    public void setSize(final int width, final int height) {
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                if ((GlRenderer.this.width != width) || (GlRenderer.this.height != height)) {
                    GlRenderer.this.width = width;
                    GlRenderer.this.height = height;
                }
            }
        });

    }

    /**
     * Hands glHandler to HandlerSync.postAndWait, the same call onSurfaceDestroyed and finalize
     * make right after posting their own tasks.
     */
    public void flush() {
        HandlerSync.postAndWait(glHandler);
    }

    @Override
    public void onSurfaceDestroyed(@NonNull final Surface surface) {
        logger.debug("detach output surface:{}", surface);
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                OutputSurface output = outputs.remove(surface);
                if (output != null) {
                    output.close();
                }

                if (outputs.isEmpty()) {
                    if (inputSurface != null) {
                        releaseInput();
                    }
                }
            }
        });
        HandlerSync.postAndWait(glHandler);
    }

    @Override
    public void onSurfaceCreated(@NonNull final Surface surface) {
        // Outputs arriving from the pipeline are attached with no callback, so they are drawn only
        // via requestDraw.
        attachOutputListener(surface, null);
    }

    /**
     * Attributes as key/value pairs ended by EGL_NONE: 8 bits per RGBA channel, EGL_OPENGL_ES_BIT
     * renderable, window surfaces.
     */
    public static class Es2ConfigChooser implements ConfigChooser {

        @Override
        public int[] getAttributes() {
            return new int[] {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGL14.EGL_NONE
            };
        }
    }
    /**
     * The same list as Es2ConfigChooser plus EGL_RECORDABLE_ANDROID set to 1; an instance of this
     * class is the default configChooser.
     */
    public static class Es3ConfigChooser implements ConfigChooser {

        @Override
        public int[] getAttributes() {
            return new int[] {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
        }
    }
    /**
     * Attribute key used only by Es3ConfigChooser.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    @Override
    protected void finalize() throws Throwable {
        // The context and output surfaces are not destroyed here; stop and onSurfaceDestroyed do
        // that. eglReleaseThread drops the render thread's current binding before the display is
        // terminated, and the looper quits after that task has been handed to
        // HandlerSync.postAndWait.
        super.finalize();

        // release gl display
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
                    EGL14.eglReleaseThread();
                    EGL14.eglTerminate(eglDisplay);
                    eglDisplay = EGL14.EGL_NO_DISPLAY;
                }
            }
        });
        HandlerSync.postAndWait(glHandler);

        glHandler.getLooper().quit();
        return;
    }

    /**
     * OpenGL ES goal
     * 1. construct the EGLContext from EGLConfig, EGLDisplay
     * 2. ready to receive frames
     * 3. post frame by SurfaceTexture's onFrameAvailableListener
     */
    @Override
    public synchronized void start() {
        // super.start runs on the caller's thread; context creation is queued and happens later on
        // the render thread.
        super.start();

        glHandler.post(new Runnable() {
            @Override
            public void run() {
                // A missing config means EGL init failed; a second start while a context exists is
                // ignored.
                if (eglConfig == null) {
                    logger.warn("no config chosen");
                    return;
                }
                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                    logger.warn("already start");
                    return;
                }

                //
                // create EGL context
                //
                int[] eglAttributes = {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 1,
                    EGL14.EGL_NONE
                };
                // Client version 1 matches the GLES10/GLES11 fixed-function calls used for
                // drawing; the context shares with no other.
                eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig,
                                                    EGL14.EGL_NO_CONTEXT,
                                                    eglAttributes, 0);
                if (eglContext == EGL14.EGL_NO_CONTEXT) {
                    final int error = EGL14.eglGetError();
                    logger.error("eglCreateContext failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
                    return;
                }
                // describe eglCreateContext
                int[] clientVersion = new int[1];
                EGL14.eglQueryContext(eglDisplay, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, clientVersion, 0);
                logger.debug("EGLContext ClientVersion:<{}>", clientVersion[0]);

                // An output attached before start could not build the input then for lack of a
                // context, so it is built here from the first output in HashMap iteration order;
                // any output serves, since its surface only makes the context current.
                if (!outputs.isEmpty() && inputSurface == null) {
                    Set<Surface> es = outputs.keySet();
                    Iterator<Surface> it = es.iterator();
                    if (it.hasNext()) {
                        OutputSurface output = outputs.get(it.next());
                        createInputSurface(output.getEglSurface());
                    }
                }
                return;
            }
        });

        return;
    }

    /**
     * OpenGL ES goal
     *  release the input surface and the EGLContext, now can not receive frames
     */
    @Override
    public synchronized void stop() {
        // The input is released first while the context still exists, then the context is unbound
        // from the thread before it is destroyed. Outputs stay in the map, so a later start
        // rebuilds the input from one of them.
        super.stop();

        glHandler.post(new Runnable() {
            @Override
            public void run() {
                if (eglContext == EGL14.EGL_NO_CONTEXT) {
                    return;
                }
                releaseInput();

                EGLSurface eglNoSurface = EGL14.EGL_NO_SURFACE;
                EGL14.eglMakeCurrent(eglDisplay, eglNoSurface, eglNoSurface, EGL14.EGL_NO_CONTEXT);
                if (eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(eglDisplay, eglContext);
                    eglContext = EGL14.EGL_NO_CONTEXT;
                }
            }
        });
        return;
    }

    /**
     * attach output surface listener.
     *
     * @param surface output surface to render into
     * @param listener frame callback, may be null
     */
    public void attachOutputListener(@NonNull final Surface surface, @Nullable final FrameCallback listener) {
        // The OutputSurface is built on the render thread; the input is created from it when none
        // exists, which succeeds only once started and sized. Attaching the same Surface again
        // replaces its map entry.
        logger.debug("attach output surface:{}", surface);
        glHandler.post(new Runnable() {
            @Override
            public void run() {
                OutputSurface output = new OutputSurface(eglDisplay, eglConfig, surface, listener);
                outputs.put(surface, output);
                if (inputSurface == null) {
                    createInputSurface(output.getEglSurface());
                }
            }
        });
    }

    /**
     * Owns one EGL window surface for an app Surface, plus its callback and its size read back at
     * creation.
     */
    private static class OutputSurface implements Closeable {
        private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
        private final FrameCallback frameCallback;
        private final EGLDisplay eglDisplay;
        private final int surfaceWidth;
        private final int surfaceHeight;

        public OutputSurface(@NonNull EGLDisplay eglDisplay, @NonNull EGLConfig eglConfig,
                             @NonNull Surface surface, @Nullable FrameCallback listener) {
            //
            // create EGL surface base surface
            //
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay,
                                                      eglConfig,
                                                      surface,
                                                      new int[] {
                                                          EGL14.EGL_NONE,
                                                      }, 0);
            this.eglDisplay = eglDisplay;
            this.frameCallback = listener;

            // retrieve Surface's Width

            int[] sizes = new int[2];
            // Width goes to sizes[0] and height to sizes[1]; either query failing throws
            // GLException from the constructor.
            if (!EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_WIDTH, sizes, 0)) {
                final int error = EGL14.eglGetError();
                throw new GLException(error, "eglQuerySurface EGL_WIDTH failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
            }

            // retrieve Surface's Height

            if (!EGL14.eglQuerySurface(eglDisplay, eglSurface, EGL14.EGL_HEIGHT, sizes, 1)) {
                final int error = EGL14.eglGetError();
                throw new GLException(error, "eglQuerySurface EGL_HEIGHT failed 0x" + Integer.toHexString(error) + "(" + GLUtils.getEGLErrorString(error) + ")");
            }


            // Size is fixed here; later window resizes do not reach drawToSurface's viewport.
            surfaceWidth = sizes[0];
            surfaceHeight = sizes[1];
            return;
        }

        public FrameCallback getFrameCallback() {
            return frameCallback;
        }

        public EGLSurface getEglSurface() {
            return eglSurface;
        }

        @Override
        public void close() {
            // Resetting to EGL_NO_SURFACE makes a second close do nothing.
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = EGL14.EGL_NO_SURFACE;
            }
            return;
        }

        public int getHeight() {
            return surfaceHeight;
        }

        public int getWidth() {
            return surfaceWidth;
        }
    }

    /**
     * Supplies the attribute list for eglChooseConfig; it is called once, inside the constructor's
     * init task.
     */
    public interface ConfigChooser {
        /**
         * egl attributes.
         *
         *
         * @return {@code int[] attrs = { egl attributes nul-end }}
         * @see EGL14#EGL_CONFIG_CAVEAT EGL14.EGL_CONFIG_CAVEAT
         * @see EGL14#EGL_CONFIG_ID EGL14.EGL_CONFIG_ID
         * @see EGL14#EGL_LEVEL EGL14.EGL_LEVEL
         * @see EGL14#EGL_MAX_PBUFFER_HEIGHT EGL14.EGL_MAX_PBUFFER_HEIGHT
         * @see EGL14#EGL_MAX_PBUFFER_PIXELS EGL14.EGL_MAX_PBUFFER_PIXELS
         * @see EGL14#EGL_MAX_PBUFFER_WIDTH EGL14.EGL_MAX_PBUFFER_WIDTH
         * @see EGL14#EGL_NATIVE_RENDERABLE EGL14.EGL_NATIVE_RENDERABLE
         * @see EGL14#EGL_NATIVE_VISUAL_ID EGL14.EGL_NATIVE_VISUAL_ID
         * @see EGL14#EGL_NATIVE_VISUAL_TYPE EGL14.EGL_NATIVE_VISUAL_TYPE
         * @see EGL14#EGL_SAMPLES EGL14.EGL_SAMPLES
         * @see EGL14#EGL_SAMPLE_BUFFERS EGL14.EGL_SAMPLE_BUFFERS
         * @see EGL14#EGL_SURFACE_TYPE EGL14.EGL_SURFACE_TYPE
         * @see EGL14#EGL_TRANSPARENT_TYPE EGL14.EGL_TRANSPARENT_TYPE
         * @see EGL14#EGL_TRANSPARENT_BLUE_VALUE EGL14.EGL_TRANSPARENT_BLUE_VALUE
         * @see EGL14#EGL_TRANSPARENT_GREEN_VALUE EGL14.EGL_TRANSPARENT_GREEN_VALUE
         * @see EGL14#EGL_TRANSPARENT_RED_VALUE EGL14.EGL_TRANSPARENT_RED_VALUE
         * @see EGL14#EGL_BIND_TO_TEXTURE_RGB EGL14.EGL_BIND_TO_TEXTURE_RGB
         * @see EGL14#EGL_BIND_TO_TEXTURE_RGBA EGL14.EGL_BIND_TO_TEXTURE_RGBA
         * @see EGL14#EGL_MIN_SWAP_INTERVAL EGL14.EGL_MIN_SWAP_INTERVAL
         * @see EGL14#EGL_MAX_SWAP_INTERVAL EGL14.EGL_MAX_SWAP_INTERVAL
         * @see EGL14#EGL_LUMINANCE_SIZE EGL14.EGL_LUMINANCE_SIZE
         * @see EGL14#EGL_ALPHA_MASK_SIZE EGL14.EGL_ALPHA_MASK_SIZE
         * @see EGL14#EGL_COLOR_BUFFER_TYPE EGL14.EGL_COLOR_BUFFER_TYPE
         * @see EGL14#EGL_RENDERABLE_TYPE EGL14.EGL_RENDERABLE_TYPE
         * @see EGL14#EGL_MATCH_NATIVE_PIXMAP EGL14.EGL_MATCH_NATIVE_PIXMAP
         * @see EGL14#EGL_CONFORMANT EGL14.EGL_CONFORMANT
         */
        public int[] getAttributes();
    }
}
