/*
 * Static Java front for a native streaming library. The public methods forward straight to
 * matching native methods for connecting, starting, pausing, resuming, volume, disconnecting and
 * signature checks. The @Keep methods lead back into Java, building audio capture bridges and
 * posting messages to a Handler. The provider and handler live in static fields, so they must be
 * set before native code needs them; with no handler, messages are dropped.
 */
package com.galsario.m360;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.Keep;

import com.galsario.m360.audio.AudioCaptureBridge;
import com.galsario.m360.audio.AudioCaptureCallback;
import com.galsario.m360.security.AuthBean;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppJNI {
    private static final Logger LOGGER = LoggerFactory.getLogger("ST-M360");

    private static AudioCaptureProvider audioCaptureProvider;
    private static Handler handler;

    static {
        try {
            // Loading comes first because nativeClassInitialize and every other native method are
            // resolved from this library. A failed load is only logged.
            System.loadLibrary("m360tx");
        } catch (UnsatisfiedLinkError e) {
            LOGGER.error("Failed to load library.", e);
        }

        nativeClassInitialize();
    }

    public static int setContext(Context ctx) {
        return nativeSetContext(ctx);
    }

    public static boolean connect(String server, int serverPort, boolean alac,
                                  byte volume, String deviceId, String deviceName,
                                  String userAgent, long uid, AuthBean info) {
        return nativeRaopConnect(server, serverPort, alac, volume, deviceId,
                deviceName, userAgent, uid, info);
    }

    /**
     * Synchronized on the AppJNI class, unlike the other calls, so two disconnect calls never
     * overlap.
     */
    public static synchronized boolean disconnect() {
        return nativeRaopDisconnect();
    }

    public static void start() {
        nativeRaopStart();
    }

    public static boolean getAuthInfo(String[] authInfo) {
        return nativeRaopGetAuthInfo(authInfo);
    }

    public static int getConnErr() {
        return nativeRaopGetConnErr();
    }

    public static void pause() {
        nativeRaopPause();
    }

    public static void resume() {
        nativeRaopResume();
    }

    public static boolean setVolume(byte vol) {
        return nativeRaopSetVolume(vol);
    }

    public static void terminate() {
        nativeDaemonTerminate();
    }

    public static void setAudioCaptureProvider(AudioCaptureProvider provider) {
        audioCaptureProvider = provider;
    }

    public static void setHandler(Handler messageHandler) {
        handler = messageHandler;
    }

    @Keep
    private static AudioCaptureBridge createAudioCapture() {
        // Copied to a local so that a concurrent setAudioCaptureProvider(null) cannot change it
        // between the null check and the call.
        AudioCaptureProvider provider = audioCaptureProvider;
        if (provider == null) {
            LOGGER.error("no audio capture builder");
            return null;
        }

        AudioCaptureCallback callback = provider.createAudioCapture();
        if (callback == null) {
            LOGGER.error("unable to create the audio capture instance");
            return null;
        }

        AudioCaptureBridge bridge = new AudioCaptureBridge();
        bridge.setCallback(callback);
        return bridge;
    }

    /**
     * Called from JNI to post a message to the registered handler.
     *
     * @param msg1 Intended to provide app callback message id
     * @param msg2 Intended to provide additional optional information as code for the message id
     * @param msg3 Intended to provide app callback data
     */
    @Keep
    public static void sendMessage(int msg1, int msg2, int msg3) {
        // Same local-copy pattern: a handler cleared concurrently cannot cause a
        // NullPointerException here. With no handler, the message is dropped.
        Handler h = handler;
        if (h != null) {
            h.obtainMessage(msg1, msg2, msg3).
                    sendToTarget();
        }
    }

    @Keep
    public static void sendMessage(int msg1, int msg2, int msg3, byte[] msgData) {
        Handler h = handler;
        if (h != null) {
            // Builds the same what/arg1/arg2 message as the int-only overload, with obj carrying
            // the bytes.
            Message msg = h.obtainMessage(msg1);
            msg.arg1 = msg2;
            msg.arg2 = msg3;
            // ByteBuffer.wrap shares the array rather than copying it, so the receiver sees any
            // later writes to msgData.
            msg.obj = ByteBuffer.wrap(msgData);
            msg.sendToTarget();
        }
    }

    @Keep
    public static void sendMessage(int msg1, int msg2, int msg3, String msgData) {
        Handler h = handler;
        if (h != null) {
            Message msg = h.obtainMessage(msg1);
            msg.arg1 = msg2;
            msg.arg2 = msg3;
            msg.obj = msgData;
            msg.sendToTarget();
        }
    }

    /**
     * A three-way verification outcome; verifySignature itself returns only a boolean.
     */
    public enum VerifyResult {
        IGNORE,
        VALID,
        INVALID,
        ;
    }

    public static boolean verifySignature(String decodeContent, String signData) {
        return nativeVerifySignature(decodeContent, signData);
    }

    private static native int nativeSetContext(Context appContext);
    private static native void nativeClassInitialize();

    private static native boolean nativeRaopConnect(String server, int serverPort, boolean alac,
                                                    byte volume, String deviceId, String deviceName,
                                                    String userAgent, long uid, AuthBean info);
    private static native boolean nativeRaopDisconnect();
    private static native void nativeRaopStart();
    private static native boolean nativeRaopGetAuthInfo(String[] authInfo);
    private static native int nativeRaopGetConnErr();
    private static native void nativeRaopPause();
    private static native void nativeRaopResume();
    private static native boolean nativeRaopSetVolume(byte vol);

    private static native void nativeDaemonTerminate();
    private static native boolean nativeVerifySignature(String decodeContent, String signData);

    /**
     * Supplies a fresh AudioCaptureCallback each time createAudioCapture runs. Returning null
     * makes that call return null too.
     */
    public interface AudioCaptureProvider {
        AudioCaptureCallback createAudioCapture();
    }
}
