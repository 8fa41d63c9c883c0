/*
 * Connecting sends an RTSP ANNOUNCE over a plain socket, keeps the status code and any Digest
 * realm and nonce, and holds the socket and a latch on a 200. Starting blocks on that latch while
 * the capture bridge is open, and the bridge's nativeWrite sends its PCM raw over the socket
 * unless paused. Disconnect closes the socket and releases the latch, which ends start.
 */
package shadows;

import android.content.Context;

import com.galsario.m360.AppJNI;
import com.galsario.m360.audio.AudioCaptureBridge;
import com.galsario.m360.security.AuthBean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for libm360tx, the app's native audio sender, which cannot be had here: the native
 * methods of AppJNI and AudioCaptureBridge, for Robolectric. Connecting opens a real connection
 * to the receiver's audio port and announces the stream (with a Digest answer when the receiver
 * asked for one); starting asks AppJNI for the capture bridge, opens it and sends the PCM it
 * writes over that connection, as it is, until disconnect. The licence signature check always
 * refuses.
 */
@Implements(value = AppJNI.class, isInAndroidSdk = false)
public class StandInNativeSender {
    private static Socket socket;
    private static int connErr;
    private static String realm;
    private static String nonce;
    private static volatile boolean paused;
    private static CountDownLatch running;

    @Implementation
    protected static void nativeClassInitialize() {
    }

    @Implementation
    protected static int nativeSetContext(Context appContext) {
        return 0;
    }

    @Implementation
    protected static synchronized boolean nativeRaopConnect(String server, int serverPort, boolean alac, byte volume,
            String deviceId, String deviceName, String userAgent, long uid, AuthBean info) {
        final String uri = "rtsp://" + server + "/stream";
        StringBuilder request = new StringBuilder("ANNOUNCE " + uri + " RTSP/1.0\r\n")
                .append("User-Agent: ").append(userAgent).append("\r\n");
        if (info != null) {
            String response = md5(md5(info.user + ":" + info.realm + ":" + info.password) + ":" + info.nonce + ":"
                    + md5("ANNOUNCE:" + uri));
            request.append(String.format(Locale.US, "Authorization: Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\"\r\n",
                    info.user, info.realm, info.nonce, uri, response));
        }
        request.append("Content-Length: 0\r\n\r\n");
        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(server, serverPort), 3000);
            s.getOutputStream().write(request.toString().getBytes(StandardCharsets.US_ASCII));
            String status = readLine(s.getInputStream());
            connErr = status == null ? 0 : Integer.parseInt(status.split(" ")[1]);
            for (String header = readLine(s.getInputStream()); header != null && !header.isEmpty(); header = readLine(s.getInputStream())) {
                if (header.startsWith("WWW-Authenticate")) {
                    realm = between(header, "realm=\"");
                    nonce = between(header, "nonce=\"");
                }
            }
            if (connErr != 200) {
                s.close();
                return false;
            }
            socket = s;
            running = new CountDownLatch(1);
            return true;
        } catch (IOException | RuntimeException e) {
            connErr = 0;
            return false;
        }
    }

    @Implementation
    protected static int nativeRaopGetConnErr() {
        return connErr;
    }

    @Implementation
    protected static boolean nativeRaopGetAuthInfo(String[] authInfo) {
        authInfo[0] = realm;
        authInfo[1] = nonce;
        return nonce != null;
    }

    /** Sends the capture's PCM until disconnect. */
    @Implementation
    protected static void nativeRaopStart() {
        final CountDownLatch latch = running;
        if (latch == null) {
            return;
        }
        AudioCaptureBridge bridge = ReflectionHelpers.callStaticMethod(AppJNI.class, "createAudioCapture");
        if (bridge != null) {
            ReflectionHelpers.callInstanceMethod(bridge, "open");
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (bridge != null) {
            ReflectionHelpers.callInstanceMethod(bridge, "close");
        }
    }

    @Implementation
    protected static synchronized boolean nativeRaopDisconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
            socket = null;
        }
        if (running != null) {
            running.countDown();
            running = null;
        }
        return true;
    }

    @Implementation
    protected static void nativeRaopPause() {
        paused = true;
    }

    @Implementation
    protected static void nativeRaopResume() {
        paused = false;
    }

    @Implementation
    protected static boolean nativeRaopSetVolume(byte vol) {
        return socket != null;
    }

    @Implementation
    protected static void nativeDaemonTerminate() {
        nativeRaopDisconnect();
    }

    @Implementation
    protected static boolean nativeVerifySignature(String content, String signature) {
        return false;
    }

    static void send(byte[] data, int offset, int size) {
        final Socket s = socket;
        if (s == null || paused) {
            return;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write(data, offset, size);
        } catch (IOException e) {
            // the receiver went away; disconnect ends the stream
        }
    }

    private static String between(String text, String start) {
        int from = text.indexOf(start);
        return from < 0 ? null : text.substring(from + start.length(), text.indexOf('"', from + start.length()));
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bridge's natives: configuration is taken as it is, PCM goes to the connection. */
    @Implements(value = AudioCaptureBridge.class, isInAndroidSdk = false)
    public static class Bridge {
        @Implementation
        protected static void nativeClassInitialize() {
        }

        @Implementation
        protected static void nativeConfigure(long nativePtr, int sampleRate, int bitsPerSample, int frameSize, int channels) {
        }

        @Implementation
        protected static void nativeWrite(long nativePtr, byte[] data, int offset, int size) {
            send(data, offset, size);
        }
    }
}
