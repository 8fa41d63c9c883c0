/*
 * Probes a device through a relay server instead of directly. It opens a RelaySocket to the relay
 * with a key, asks the relay to connect to the device's host and port, then sends a probe request
 * over that link. Each step's failure becomes a status code and a localized message for the
 * callback. A 200 probe reply becomes an AirplayBean that also records how to reach the relay. The
 * relay host, port and key must be set before start or execute, since runProbe reads them
 * directly.
 */
package com.galsario.m360;

import android.content.res.Resources;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.m360.service.AirplayBean;

public class RelayProbe extends BaseProbe {

    public static final int RELAY_TIMEOUT_MS = 15000;

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    private String relayHost;
    private int relayPort;
    private String relayKey;

    /**
     * A new socket is created on each run and closed in that run's finally block, and stop closes
     * the current one if there is one.
     */
    private RelaySocket relaySocket;

    public RelayProbe(ProbeCallback callback, Resources resources) {
        super(callback, resources);
    }

    @Override
    public void start() {
        super.start();

        setRunning(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                runProbe();
            }
        }).start();
    }

    @Override
    public void stop() {
        super.stop();

        if (relaySocket != null) {
            relaySocket.close();
        }
    }

    @Override
    protected AirplayBean runProbe() {
        int statusCode = 0;
        String statusMessage = resources.getString(R.string.relayProbeFailed);
        AirplayBean bean = null;

        try {
            relaySocket = new RelaySocket(true);
            // A false return ends the run with the generic relay failure text and status 0.
            boolean connected = relaySocket.connect(relayHost, relayPort, relayKey);
            if (!connected) {
                throw new RuntimeException("Relay socket connect failed");
            }

            HttpResponseReader.HttpResponse httpResponse = relaySocket.connectRelay(host, port);
            if (httpResponse == null) {
                throw new RuntimeException("Relay connect API failed");
            }

            // Only these five codes abort the run, and any other code, redirects included, moves
            // on to the probe step. A 403, for instance, leaves statusCode at 403, the forbidden
            // message followed by " (403)" and a null bean.
            statusCode = httpResponse.statusCode;
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                statusMessage = resources.getString(R.string.unauthorizedMessage);
                statusMessage += " (" + statusCode + ")";
                throw new RuntimeException("Relay connect API failed, " + httpResponse.statusMessage);
            }
            if (statusCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                statusMessage = resources.getString(R.string.proxyAuthMessage);
                statusMessage += " (" + statusCode + ")";
                throw new RuntimeException("Relay connect API failed, " + httpResponse.statusMessage);
            }
            // A 500 keeps the generic relay failure text with no code appended, unlike the other
            // four aborting codes.
            if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new RuntimeException("Relay connect API failed, " + httpResponse.statusMessage);
            }
            if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                statusMessage = resources.getString(R.string.forbiddenMessage);
                statusMessage += " (" + statusCode + ")";
                throw new RuntimeException("Relay connect API failed, " + httpResponse.statusMessage);
            }
            if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                statusMessage = resources.getString(R.string.notFoundMessage);
                statusMessage += " (" + statusCode + ")";
                throw new RuntimeException("Relay connect API failed, " + httpResponse.statusMessage);
            }

            // Both are reset so the probe step reports its own outcome rather than the connect
            // step's.
            statusCode = 0;
            statusMessage = resources.getString(R.string.relayProbeFailed);
            httpResponse = relaySocket.probe();
            if (httpResponse == null) {
                throw new RuntimeException("Relay probe API failed");
            }

            statusCode = httpResponse.statusCode;

            if (statusCode != HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(statusMessage))
                    statusMessage += " (" + statusCode + ")";
            } else {
                statusMessage = null;

                BonjourInfo info;
                // The body bytes are decoded with the platform's default charset.
                String body = (httpResponse.body != null ? new String(httpResponse.body) : null);
                if (!TextUtils.isEmpty(body)) {
                    info = BonjourInfo.parse(body);
                    bean = info.toService();
                    // should not leave with empty address
                    if (TextUtils.isEmpty(bean.getAddress())) {
                        bean.setAddress(getHost());
                    }
                    if (TextUtils.isEmpty(bean.getName())) {
                        bean.setName(getModelName());
                    }
                    if (TextUtils.isEmpty(bean.getDeviceId())) {
                        bean.setDeviceId(getMacAddress());
                    }
                    if (bean.getAirplayPort() == 0) {
                        bean.setAirplayPort(getPort());
                    }
                } else {
                    // empty response: build the service from the known device and relay fields
                    bean = new AirplayBean();
                    bean.setAddress(host);
                    bean.setName(modelName);
                    bean.setAirplayPort(port);
                    bean.setDeviceId(macAddress);
                }
                // The receiver is reached through the relay, whatever the reply told of it.
                bean.setRelayAddr(relayHost);
                bean.setRelayPort(relayPort);
                bean.setRelayKey(relayKey);
                bean.setRaopPort(47000);
                bean.setMirrorId(hardwareId);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            log.warn("RuntimeException, Failed to probe device {}:{} over WAN for {}", host, port, e.toString());
        } finally {
            // As in the LAN probe, the flag is cleared and the callback runs before the relay
            // socket is closed.
            setRunning(false);

            if (callback != null) {
                callback.onProbeFinished(this, statusCode, statusMessage, bean);
            }

            if (relaySocket != null) {
                relaySocket.close();
            }
        }

        return bean;
    }

    /**
     * These setters are plain stores, so a null host or a port of 0 reaches RelaySocket.connect
     * unchanged.
     */
    public void setRelayHost(String relayHost) {
        this.relayHost = relayHost;
    }

    public void setRelayPort(int relayPort) {
        this.relayPort = relayPort;
    }

    public void setRelayKey(String relayKey) {
        this.relayKey = relayKey;
    }
}
