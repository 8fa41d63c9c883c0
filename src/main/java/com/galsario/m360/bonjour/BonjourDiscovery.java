/*
 * Turns open and close requests into messages that run one at a time on a dedicated handler
 * thread, where subclasses do the real work in openInternal and closeInternal. Subclasses report
 * what they find through the notify methods and setState, which forward to the one registered
 * Listener. startThread must run before open or close, because both post to the handler it
 * creates. open and close only queue a message and return at once, so subclass work reached
 * through them runs on that thread and never overlaps.
 */
package com.galsario.m360.bonjour;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.net.InetAddress;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BonjourDiscovery {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    /**
     * Kept so that stopThread can quit the thread that startThread created.
     */
    private Looper looper;
    /**
     * Volatile because startThread assigns it on one thread while open and close may read it from
     * others; it stays null until startThread runs.
     */
    private volatile Handler handler;

    /**
     * Codes understood by BonjourHandler: MSG_OPEN carries the local InetAddress in obj, and
     * MSG_CLOSE carries nothing.
     */
    protected static final int MSG_OPEN = 1;
    protected static final int MSG_CLOSE = 2;

    private Listener listener;

    /**
     * Lifecycle reported to the Listener through setState; the subclasses decide when each
     * transition happens.
     */
    public enum ConnectionState {
        CLOSED,
        OPENING,
        OPENED,
        CLOSING,
    }

    /**
     * Protected so subclasses can test it before opening or closing; changes reach the listener
     * only when made through setState.
     */
    protected ConnectionState state = ConnectionState.CLOSED;

    /**
     * Plain holder that a subclass fills for one resolved audio service; codec, encryption and
     * meta are bit masks built from the constants below.
     */
    public static class AudioServiceInfo {

        /**
         * Each codec is a distinct bit, so several combine with OR; PCM plus ALAC gives 0x03.
         */
        public static final int CODEC_PCM = 0x01;
        public static final int CODEC_ALAC = 0x02;
        public static final int CODEC_AAC = 0x04;
        public static final int CODEC_AAC_ELD = 0x08;

        /**
         * Encryption bits combine the same way; ENCRYPTION_NONE together with ENCRYPTION_FAIRPLAY
         * gives 0x05.
         */
        public static final int ENCRYPTION_NONE = 0x01;
        public static final int ENCRYPTION_RSA = 0x02;
        public static final int ENCRYPTION_FAIRPLAY = 0x04;
        public static final int ENCRYPTION_MFI_SAP = 0x08;
        public static final int ENCRYPTION_FAIRPLAY_SAP = 0x10;

        /**
         * Metadata bits; text plus progress gives 0x05.
         */
        public static final int META_TEXT = 0x01;
        public static final int META_ARTWORK = 0x02;
        public static final int META_PROGRESS = 0x04;

        public String name;
        public String type;
        public InetAddress address;
        public int port;

        public String deviceId;
        public int channel;
        public int sampleRate;
        public int sampleSize;
        public int encryption;
        public int codec;
        public int meta;
        public boolean udp;
        public boolean auth;

        @Override
        public String toString() {
            // Builds a one-line dump prefixed with the identity hash in hex; address must be set,
            // since getHostAddress is called on it.
            StringBuffer sb = new StringBuffer();
            sb.append("<").append(Integer.toHexString(hashCode()));
            sb.append(" name:" + name);
            sb.append(" type:" + type);
            sb.append(" address:" + address.getHostAddress());
            sb.append(" port:" + port);
            sb.append(" deviceId:" + deviceId);
            sb.append(" sampleRate:" + sampleRate);
            sb.append(" sampleSize:" + sampleSize);
            sb.append(" encryption:" + encryption);
            sb.append(" channel:" + channel);
            sb.append(" codec:" + codec);
            sb.append(" meta:" + meta);
            sb.append(" udp:" + udp);
            sb.append(" auth:" + auth);
            sb.append(">");
            return sb.toString();
        }
    }

    /**
     * Holder for one resolved device service; each FLAG constant is a single bit that can be
     * tested against features.
     */
    public static class DeviceServiceInfo {
        public static final int FLAG_1 = 0x01;
        public static final int FLAG_2 = 0x02;
        public static final int FLAG_4 = 0x04;
        public static final int FLAG_8 = 0x08;
        public static final int FLAG_16 = 0x10;
        public static final int FLAG_32 = 0x20;

        public static final int FLAG_128 = 0x80;

        public static final int FLAG_256 = 0x100;

        public static final int FLAG_512 = 0x200;

        public static final int FLAG_2048 = 0x800;
        public static final int FLAG_4096 = 0x1000;
        public static final int FLAG_8192 = 0x2000;

        public String name;
        public String type;

        public InetAddress address;

        public int port;

        public String deviceId;

        /**
         * Parsed from a hexadecimal property by the subclasses, and left at 0 when the property is
         * missing or does not parse.
         */
        public int features;

        // auth required
        public boolean auth;

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("<").append(Integer.toHexString(hashCode()));
            sb.append(" name:" + name);
            sb.append(" type:" + type);
            sb.append(" address:" + address.getHostAddress());
            sb.append(" port:" + port);
            sb.append(" deviceId:" + deviceId);
            // Printed in hex to match how it was parsed, so 1440 appears as 0x5a0.
            sb.append(" features:0x" + Integer.toHexString(features));
            sb.append(" auth:" + auth);
            sb.append(">");
            return sb.toString();
        }
    }

    /**
     * setListener keeps only one listener, so a second call replaces the first; callbacks come on
     * whatever thread the subclass reports from.
     */
    public interface Listener {
        void onServiceRemoved(String serviceName, String serviceType, String deviceId);

        void onDeviceFound(DeviceServiceInfo info);

        void onAudioServiceFound(AudioServiceInfo info);

        void onStateChanged(ConnectionState state);
    }

    /**
     * The base keeps nothing from the context; subclasses read what they need from it in their own
     * constructors.
     */
    public BonjourDiscovery(Context context) {
    }

    /**
     * Inserts colons into a bare 12-character address and upper-cases it, so "a1b2c3d4e5f6"
     * becomes "A1:B2:C3:D4:E5:F6". Null, any other length, or text that already has a colon is
     * returned unchanged and is not upper-cased.
     */
    protected String formatMacAddress(String text) {
        if (text != null
                && text.length() == 12
                && text.indexOf(':') == -1) {
            //fix MAC address without :
            text = String.format(Locale.US,
                    "%s:%s:%s:%s:%s:%s",
                    text.substring(0, 2),
                    text.substring(2, 4),
                    text.substring(4, 6),
                    text.substring(6, 8),
                    text.substring(8, 10),
                    text.substring(10, 12)).toUpperCase(Locale.US);
        }
        return text;
    }

    /**
     * Looper.quit ends the thread and drops any messages still queued; startThread must have run
     * first.
     */
    public void stopThread() {
        looper.quit();
    }

    /**
     * getLooper blocks until the new thread has prepared its looper, so handler is ready once this
     * returns. A second call starts another thread and replaces both fields.
     */
    public void startThread() {
        HandlerThread handlerThread = new HandlerThread("BonjourHandler");
        handlerThread.start();
        looper = handlerThread.getLooper();

        handler = new BonjourHandler(looper);
    }

    /**
     * Runs on the handler thread, so every open and close request is handled in the order it was
     * queued.
     */
    final private class BonjourHandler extends Handler {
        public BonjourHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            logger.trace("what:{} arg1:{} arg2:{}", msg.what, msg.arg1, msg.arg2);
            switch (msg.what) {
                case MSG_OPEN:
                    openInternal((InetAddress) msg.obj);
                    break;
                case MSG_CLOSE:
                    closeInternal();
                    break;

                // Unknown codes are logged and then passed to Handler's default handling.
                default: {
                    logger.warn("Bonjour handle unknown message " + msg.what);
                    super.handleMessage(msg);
                }
                break;
            }
        }
    }

    public abstract  void openInternal( InetAddress hostAddress);

    public abstract void closeInternal();

    /**
     * The field is copied into a local so a concurrent setListener cannot swap it between the null
     * check and the call. Any exception from the listener is logged and swallowed, so the subclass
     * carries on.
     */
    protected void notifyServiceRemoved(String name, String type, String deviceId) {
        try {
            Listener listener = this.listener;
            if (null != listener) {
                listener.onServiceRemoved(name, type, deviceId);
            }
        } catch (Exception e) {
            logger.error("Failed to notify listener\n", e);
        }
    }

    /**
     * Uses the same local copy and exception trapping as notifyServiceRemoved, here for a resolved
     * device.
     */
    protected void notifyDeviceFound(DeviceServiceInfo info) {
        try {
            Listener listener = this.listener;
            if (null != listener) {
                listener.onDeviceFound(info);
            }
        } catch (Exception e) {
            logger.error("Failed to notify listener\n", e);
        }
    }

    protected void notifyAudioServiceFound(AudioServiceInfo info) {
        try {
            Listener listener = this.listener;
            if (null != listener) {
                listener.onAudioServiceFound(info);
            }
        } catch (Exception e) {
            logger.error("Failed to notify listener\n", e);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Reports only real changes, so setting the same state twice calls the listener once. Unlike
     * the notify methods, it does not catch listener exceptions, so they reach the caller.
     */
    protected void setState(ConnectionState state) {
        logger.trace("state:{}", state);
        if (this.state != state) {
            this.state = state;

            Listener listener = this.listener;
            if (null != listener) {
                listener.onStateChanged(state);
            }
        }
    }

    /**
     * Drops any queued open that has not run yet, so only the latest address is used. A queued
     * close is kept and runs before this open.
     */
    public synchronized void open(InetAddress localAddress) {
        handler.removeMessages(MSG_OPEN);

        Message msg = handler.obtainMessage(MSG_OPEN, localAddress);
        msg.sendToTarget();
    }

    /**
     * Clears every pending open and close, so the subclass sees a single close; open, open, close
     * queued in quick succession leaves only the close.
     */
    public synchronized void close() {
        handler.removeMessages(MSG_OPEN);
        handler.removeMessages(MSG_CLOSE);

        Message msg = handler.obtainMessage(MSG_CLOSE);
        msg.sendToTarget();
    }
}
