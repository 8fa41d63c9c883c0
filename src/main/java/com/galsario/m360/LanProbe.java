/*
 * Probes a device on the local network with one HTTP POST to /probe-m360 on the probe's host and
 * port, sending the device name as a form field. A 200 reply becomes an AirplayBean, parsed from
 * the body when there is one and filled from the probe's own fields where the reply leaves gaps.
 * Any other status becomes a failure message that carries the code. Every run ends by clearing the
 * running flag, reporting to the callback and dropping the connection, which stop can also cut
 * from another thread.
 */
package com.galsario.m360;

import android.content.res.Resources;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.m360.service.AirplayBean;

@SuppressWarnings("unused")
public class LanProbe extends BaseProbe {

    /**
     * Used as both the connect timeout and the read timeout, so one request can wait up to five
     * seconds for each.
     */
    public static final int TIMEOUT_MS = 5000;

    // URL form encoding:
    private static final String BODY_ENCODING = "ISO-8859-1";
    private static final String FORM_ENCODING = "ISO-8859-1";
    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    private HttpURLConnection connection;

    public LanProbe(ProbeCallback callback, Resources resources) {
        super(callback, resources);
    }

    /**
     * Lines are joined without their terminators, so a two-line body "a" and "b" comes back as
     * "ab".
     */
    private static String readBody(InputStream inStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
        StringBuilder contentBuffer = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            contentBuffer.append(line);
        }
        return contentBuffer.toString();
    }

    @Override
    protected AirplayBean runProbe() {
        int statusCode = 0;
        // This failure text is the default. Only a 200 reply clears it, so any exception leaves it
        // in place for the callback.
        String statusMessage = resources.getString(R.string.probeFailed);
        AirplayBean bean = null;

        try {
            BonjourInfo info;
            // The port has already passed through normalizePort, so a device announced on 7000 is
            // probed on port 7100.
            String uri = String.format(Locale.US, "http://%s:%d/%s", host, port, "probe-m360");

            URL url = new URL(uri);

            // Allow the HTTP Connection to do the actual HTTP query.
            // We create a style of HTTP form to submit to the web service.

            List<AbstractMap.SimpleEntry<String, String>> formData = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
            AbstractMap.SimpleEntry<String, String> entry = new AbstractMap.SimpleEntry<String, String>("DeviceName", deviceName);
            formData.add(entry);

            // With a device name of "Living Room" the form is "DeviceName=Living+Room", and a null
            // name gives "DeviceName=".
            String actualForm = encodeForm(formData, BODY_ENCODING);

            byte[] formBytes = actualForm.getBytes(BODY_ENCODING);

            connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Content-Type", "text/json");
            connection.setDoOutput(true);
            // Fixed-length streaming must be set before the output stream is opened, and it
            // commits the request to exactly formBytes.length bytes.
            connection.setFixedLengthStreamingMode(formBytes.length);

            OutputStream outStream = connection.getOutputStream();
            outStream.write(formBytes);

            connection.connect();

            statusCode = connection.getResponseCode();
            connection.getResponseMessage();

            String body = "";
            // getInputStream throws for error statuses, so on a failed reply the body stays empty
            // and only the status code is used.
            try {
                InputStream inStream = connection.getInputStream();
                body = readBody(inStream);
                inStream.close();
            } catch (IOException e) {
                // suppress exceptions during readBody(...)
            }

            // For a 404 the callback receives the localized failure text followed by " (404)",
            // together with a null bean.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                if (!TextUtils.isEmpty(statusMessage))
                    statusMessage += " (" + statusCode + ")";
            } else {
                statusMessage = null;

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
                    // empty response: build the service from the known device fields
                    bean = new AirplayBean();
                    bean.setAddress(host);
                    bean.setName(modelName);
                    bean.setAirplayPort(port);
                    bean.setDeviceId(macAddress);
                }
                bean.setRaopPort(47000);
                bean.setMirrorId(hardwareId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            log.warn("Failed to probe device {}:{} for {}", host, port, e.toString());
        } finally {
            // The flag is cleared before the callback, so a listener that checks isRunning sees
            // the probe as finished. The connection is released only after the callback returns.
            setRunning(false);

            if (callback != null) {
                callback.onProbeFinished(this, statusCode, statusMessage, bean);
            }

            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }

        return bean;
    }

    /**
     * Pairs are joined as key=value with '&' between them. An empty list yields an empty string,
     * and a value that cannot be encoded, such as null, leaves just "key=".
     */
    private String encodeForm(List<AbstractMap.SimpleEntry<String, String>> nvps, String encoding) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (AbstractMap.SimpleEntry<String, String> nvp : nvps) {
            if (sb.length() > 0) {
                sb.append(PARAM_SEPARATOR);
            }
            sb.append(URLEncoder.encode(nvp.getKey(), encoding));
            sb.append(KEY_VALUE_SEPARATOR);
            try {
                sb.append(URLEncoder.encode(nvp.getValue(), encoding));
            } catch (Exception ignore) {
            }
        }
        return sb.toString();
    }

    @Override
    public void start() {
        super.start();

        setRunning(true);
        // The probe runs on a new thread, so its result is delivered only through the callback;
        // execute is the blocking alternative.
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

        // connection is set only while runProbe is between opening it and its finally block, so
        // stop affects only a probe in flight.
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * The new query is the URI's raw query followed by the encoded pairs, and a non-empty
     * appendPath replaces the path with File.separator plus appendPath. For example, path /a and
     * query x=1, with appendPath "probe" and the pair k="v w", give path /probe and query
     * x=1&k=v+w.
     */
    public URI buildProbeUri(URI uri, String appendPath, List<AbstractMap.SimpleEntry<String, String>> appendQueries) {
        try {
            StringBuilder sbQuery = new StringBuilder();
            if (!TextUtils.isEmpty(uri.getRawQuery())) {
                sbQuery.append(uri.getRawQuery());
            }
            String appendQuery = encodeForm(appendQueries, FORM_ENCODING);
            if (!TextUtils.isEmpty(appendQuery)) {
                if (sbQuery.length() > 0) {
                    sbQuery.append(PARAM_SEPARATOR);
                }
                sbQuery.append(appendQuery);
            }

            StringBuilder sbPath = new StringBuilder(uri.getPath());
            if (!TextUtils.isEmpty(appendPath)) {
                sbPath = new StringBuilder();
                sbPath.append(File.separator).append(appendPath);
            }
            // The query is already encoded, so it is appended as it is rather than quoted again.
            String fragment = uri.getRawFragment();
            // The multi-argument constructor builds the scheme, authority and path. The '?' is
            // always added, so an empty query leaves a trailing '?'.
            uri = new URI(new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), sbPath.toString().replace("//", "/"), null, null)
                    + "?" + sbQuery + (fragment != null ? "#" + fragment : ""));
        } catch (URISyntaxException e) {
            throw new AssertionError(e);
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
        return uri;
    }
}
