/*
 * Drives one RAOP audio connection through native AppJNI calls on a worker thread and reports
 * progress to a Listener. Callers set the address, port, codec, name and listener, call
 * setConnected(true), then call start, which runs run on a new thread. run connects, retries once
 * with an AuthBean built from a 401's realm and nonce, and starts streaming on success. close
 * interrupts and joins the worker. teardown, guarded by closed, calls onClosed at most once per
 * start.
 */
package com.galsario.m360;

import android.os.SystemClock;
import android.text.TextUtils;

import com.galsario.m360.security.AuthBean;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RaopClient implements Runnable {
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private static final int DEFAULT_PORT = 5000;
    private static final int DEFAULT_VOLUME = 100;
    private String address;
    private Listener listener;
    private String userAgent;
    private String deviceId;
    private String deviceName;
    private int port;
    private byte volume;
    private boolean closed;
    private String password;
    private boolean connected;
    private AudioCodec codec;
    private Thread thread;

    public interface Listener {
        void onConnected();

        void onNotFound();

        void onClosed();

        void onAuthChallenge(String realm, String nonce);
    }

    public enum AudioCodec {
        CODEC_ALAC,
        CODEC_AACELD
    }

    /**
     * The closed flag ensures onClosed fires once per start. The listener is called outside the
     * lock.
     */
    private void teardown() {
        synchronized (this) {
            if (closed) {
                return;
            }
            if (null != thread && isConnected()) {
                AppJNI.disconnect();
            }
            closed = true;
        }
        if (null != listener) {
            listener.onClosed();
        }
        // connected is cleared only after the listener runs, so onClosed still sees isConnected
        // true.
        connected = false;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * closed is sampled before stopping the worker, so teardown is not repeated if run already
     * tore down after an exception. The interrupt comes before join, so a worker that has not yet
     * reached AppJNI.start skips it. If join is interrupted, thread keeps its value.
     */
    public void close() {
        boolean hasClosed = false;
        synchronized (this) {
            hasClosed = closed;
        }

        if (null != thread) {
            try {
                thread.interrupt();
                if (isConnected()) {
                    AppJNI.disconnect();
                }
                thread.join();
                thread = null;
            } catch (InterruptedException e) {
                log.warn("Failed to stop raop thread\n", e);
            }
        }
        if (!hasClosed) {
            teardown();
        }
    }

    /**
     * For example, "App", "1.0" and mac "AABB" give userAgent "App/1.0" and deviceId "0xAABB".
     */
    public RaopClient(String appName, String appVersion, String mac) {
        userAgent = String.format(Locale.US, "%s/%s", appName, appVersion);
        deviceId = String.format(Locale.US, "0x%s", mac);
        volume = DEFAULT_VOLUME;
        connected = false;
        codec = AudioCodec.CODEC_AACELD;
        thread = null;
    }

    /**
     * The worker starts only if setConnected(true) was called first.
     */
    public void start(String password) {
        closed = false;
        this.password = password;
        // A port of 0, the unset default, becomes 5000.
        if (port == 0) {
            port = DEFAULT_PORT;
        }
        if (isConnected()) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCodec(AudioCodec c) {
        this.codec = c;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setVolume(byte v) {
        this.volume = v;
    }

    @Override
    public void run() {
        log.info("+ addr:{} port:{}", address, port);
        String realm = null;
        String nonce = null;
        // The trailing break ends the loop after any pass that skips the explicit continue, so
        // only a first-try 401 with both password and nonce leads to a second attempt.
        for (int tryCount = 0; tryCount < 2; tryCount++) {
            try {
                AuthBean authBean = null;
                // On the first attempt nonce is null, so no AuthBean is sent; the second attempt
                // uses the realm and nonce from the 401.
                if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(nonce)) {
                    authBean = new AuthBean("AirPlay", password, realm, nonce);
                }
                if (AppJNI.connect(address, port, this.codec == AudioCodec.CODEC_ALAC, volume, deviceId, deviceName, userAgent, SystemClock.uptimeMillis(), authBean)) {
                    if (null != listener) {
                        listener.onConnected();
                    }
                    if (!thread.isInterrupted()) {
                        AppJNI.start();
                    }
                    break;
                } else {
                    int errcode = AppJNI.getConnErr();
                    log.error("statusCode:{}", errcode);
                    if (401 == errcode) {
                        String[] authInfo = new String[2];
                        AppJNI.getAuthInfo(authInfo);
                        realm = authInfo[0];
                        nonce = authInfo[1];
                        log.info("realm:{} nonce:{}", realm, nonce);
                        AppJNI.disconnect();
                        // Without a password or nonce there is nothing to retry with, and a
                        // refused retry needs another password, so the challenge goes to the
                        // listener.
                        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(nonce) || tryCount > 0) {
                            if (null != listener) {
                                listener.onAuthChallenge(realm, nonce);
                            }
                            break;
                        }
                        // retry with the received challenge
                        continue;
                    } else {
                        // onClosed is called directly here rather than through teardown, so closed
                        // stays false and a later close still runs teardown.
                        if (404 == errcode && null != listener) {
                            listener.onNotFound();
                        }
                        AppJNI.disconnect();
                        if (null != listener) {
                            listener.onClosed();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception, including one thrown by a listener, tears down and then hits the
                // trailing break.
                log.error("Failed to connect device\n", e);
                teardown();
            }
            break;
        }
        log.info("-");
    }
}
