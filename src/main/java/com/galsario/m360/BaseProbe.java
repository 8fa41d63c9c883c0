/*
 * Keeps the shared state of a device probe: where to reach the device (host and port), the
 * identity fields a subclass falls back on when it builds the discovered service, and a running
 * flag. Subclasses supply runProbe. execute marks the probe running and calls runProbe on the
 * caller's thread. start and stop do nothing here, so subclasses override them. Results reach the
 * caller through the return value of execute and through ProbeCallback.
 */
package com.galsario.m360;

import android.content.res.Resources;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.m360.service.AirplayBean;

public abstract class BaseProbe implements ProbeTask {
    protected Resources resources;
    protected ProbeCallback callback;
    protected String host;
    protected int port;
    private boolean running;
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    protected String deviceName;
    protected String macAddress;
    protected String hardwareId;
    protected String modelName;

    public BaseProbe(ProbeCallback callback, Resources resources) {
        this.callback = callback;
        this.resources = resources;
    }

    /**
     * Ports 7000 and 47000 map to 7100, and any other value, including 0 or a negative one, passes
     * through unchanged, so setPort(47000) leaves getPort() at 7100.
     */
    protected int normalizePort(int inPort) {
        int outPort = inPort;

        if (7000 == inPort ||
                47000 == inPort) {
            outPort = 7100;
        }
        return outPort;
    }

    /**
     * Both accessors lock on the probe itself, so a value written through setRunning on one thread
     * is seen by isRunning on another.
     */
    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void setRunning(boolean r) {
        running = r;
    }

    public void setMacAddress(String address) {
        // Only a 12-character value with no colon is regrouped and uppercased. Any other string,
        // such as one already colon-separated or of another length, is stored as given, and null
        // clears the field.
        if (address != null) {
            // transform "A0B1C2D3E4F5" to "A0:B1:C2:D3:E4:F5"
            if (address.length() == 12 && address.indexOf(':') == -1) {
                String format = "%s:%s:%s:%s:%s:%s";
                address = String.format(Locale.US, format, address.substring(0, 2), address.substring(2, 4), address.substring(4, 6), address.substring(6, 8), address.substring(8, 10), address.substring(10, 12)).toUpperCase(Locale.US);
            }
        }
        this.macAddress = address;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setHardwareId(String id) {
        this.hardwareId = id;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setModelName(String name) {
        this.modelName = name;
    }

    public String getModelName() {
        return modelName;
    }

    @Override
    public AirplayBean execute() {
        // The flag is set before runProbe so it reads true for the whole synchronous run; the
        // subclasses here clear it in their finally block.
        running = true;
        return runProbe();
    }

    protected abstract AirplayBean runProbe();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) {
        this.port = normalizePort(port);
    }

    public String getHostAddress() {
        return getHost();
    }

    public int getDevicePort() {
        return getPort();
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    /**
     * Notified when a probe has finished, whether it succeeded or failed.
     */
    public static interface ProbeCallback {
        /**
         * @param probe         the probe that finished
         * @param statusCode    status code received by the probe, 0 if none was received
         * @param statusMessage String describing the failure, null on success
         * @param airplayBean   the discovered service, null if none was found
         */
        void onProbeFinished(BaseProbe probe, int statusCode, String statusMessage, AirplayBean airplayBean);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }
}
