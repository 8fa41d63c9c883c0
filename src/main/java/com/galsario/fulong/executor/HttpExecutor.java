/*
 * Runs HTTP requests on background tasks: doExecute wraps each request in a RequestTask and hands
 * it to submitTask. The task's run loop opens a connection through openConnection, which turns the
 * request's fields into headers, a body and TLS settings, then reads the status and response
 * stream into an HttpResponse. The outcome goes to the callback's onResult when a listener is
 * given, and its return value decides whether the whole request is sent again after a five second
 * pause. Connection and stream are released only after onResult returns.
 */
package com.galsario.fulong.executor;

import android.net.Proxy;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.executor.HttpRequest.HttpMethod;
import com.galsario.fulong.json.FulongCustomHttpHeader;
import com.galsario.remote.ssl.WrappedSSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpExecutor extends BaseHttpExecutor {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Fulong");

    @Override
    public void doExecute(int seq, HttpRequest request, HttpCallback listener) {
        // seq is passed unchanged into log lines and the callback so the caller can match each
        // result to its call.
        submitTask(new RequestTask(seq, request, listener));
    }

    /**
     * Holds one request with its sequence number and callback; run may send the same request
     * object several times.
     */
    public class RequestTask implements Runnable {
        private final int seq;
        private final HttpRequest request;
        private final HttpCallback listener;

        public RequestTask(int seq, HttpRequest request, HttpCallback listener) {
            this.seq = seq;
            this.request = request;
            this.listener = listener;
        }

        @Nullable
        public HttpURLConnection openConnection() throws IOException {
            URL url = null;
            try {
                url = request.toUri().toURL();
            } catch (MalformedURLException e) {
                // A URI that cannot become a URL ends up as an AssertionError, which the catch of
                // Throwable in run turns into a result code.
                throw new AssertionError(e);
            }
            HttpMethod method = request.getMethod();

            HttpURLConnection connection = null;
            // With the proxy option on, the system default proxy is used if a host is set, with
            // proxy credentials from getAuthUser and getAuthPassword joined by a colon; with no
            // host, the direct connection below is opened instead.
            if (isProxyEnabled()) {
                String host = Proxy.getDefaultHost();
                int port = Proxy.getDefaultPort();
                if (!TextUtils.isEmpty(host)) {
                    java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                            new InetSocketAddress(host, port));
                    connection = (HttpURLConnection) url.openConnection(proxy);
                    if (connection != null) {
                        String usertpass = getAuthUser() + ":" + getAuthPassword();
                        // NO_WRAP keeps the Base64 text on one line, since a line break would end
                        // the header value.
                        String basicAuth = "Basic " + android.util.Base64.encodeToString(usertpass.getBytes(), android.util.Base64.NO_WRAP);
                        connection.setRequestProperty("Proxy-Authorization", basicAuth);
                    }
                }
            }

            if (connection == null) {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestMethod(method.toString());
            connection.setRequestProperty("Accept", "*/*");
            {   // User-Agent
                // getAccept holds the identity string ApiRequest builds from the context.
                connection.setRequestProperty("User-Agent", request.getAccept());
            }
            {   // Accept Language
                // getCookie holds the device language code stored by ApiRequest.
                connection.setRequestProperty("Accept-Language", request.getCookie());
            }
            {   // Date
                connection.setRequestProperty("Date", new Date().toGMTString());
            }
            {   // Referer
                if (request.getHost() != null) {
                    connection.setRequestProperty("Referer", request.getHost());
                }
            }
            {   // X-SP-DevUUID
                if (!TextUtils.isEmpty(request.getReferer())) {
                    connection.setRequestProperty("X-SP-DevUUID", request.getReferer());
                }
            }
            {
                FulongCustomHttpHeader customHeaders = request.getHeaders();
                if (customHeaders != null) {
                    Map<String, String> headers = customHeaders.getKeyValueMap();
                    if (headers != null) {
                        for (Map.Entry<String, String> header : headers.entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                        // The From header repeats all custom headers as one line, and is set only
                        // when the header map is non-null.
                        String optional = customHeaders.toSingleLineString();
                        connection.setRequestProperty("From", optional);
                    }
                }
            }
            // Only one Authorization header is sent, chosen in this order; the second form needs
            // both token and origin, so either one alone falls through to Basic.
            if (request.getUserAgent() != null) {
                connection.setRequestProperty("Authorization", "T1 " + request.getUserAgent());
            } else if (request.getOrigin() != null && request.getToken() != null) {
                connection.setRequestProperty("Authorization", request.getToken() + " " + request.getOrigin());
            } else if (request.getContentType() != null) {
                connection.setRequestProperty("Authorization", "Basic " + request.getContentType());
            }

            if (request.getBody() != null) {
                // getBody holds the media type each ApiRequest subclass sets, not the payload; the
                // payload comes from getBodyBytes.
                connection.setRequestProperty("Content-Type", request.getBody());
            }

            if (isSslEnabled()) {
                // This debug line depends on isSslEnabled, not on whether the connection actually
                // uses TLS.
                LOG.debug("HttpRequest:{} + Seq:{} {} {}", request, seq, connection.getRequestMethod(), connection.getURL().toString());
            }
            // Fifteen seconds to connect and fifteen between reads; a timeout surfaces as an
            // exception caught in run.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) connection;
                SSLSocketFactory factory;
                // When isCacheable is true the executor's own factory is used and the hostname
                // verifier replaced; otherwise the connection's current factory is kept. Either
                // way it is wrapped in WrappedSSLSocketFactory.
                if (isCacheable()) {
                    factory = getSslSocketFactory();
                } else {
                    factory = httpsURLConnection.getSSLSocketFactory();
                }
                WrappedSSLSocketFactory sslSocketFactory = new WrappedSSLSocketFactory(factory);
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
                if (isCacheable()) {
                    httpsURLConnection.setHostnameVerifier(new AcceptAllHostnameVerifier());
                }
            }

            switch (method) {
                case PUT:
                case POST: {
                    // Fixed-length streaming needs the exact byte count before the stream opens,
                    // and setDoOutput must come before getOutputStream.
                    byte[] bytes = request.getBodyBytes();
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(bytes.length);
                    OutputStream os = connection.getOutputStream();
                    os.write(bytes);
                }
                // PUT and POST fall through to here once the body is written, so all four methods
                // share this return.
                case GET:
                case DELETE: {
                    return connection;
                }
                default:
                    // Any other method is rejected before anything is sent.
                    throw new IllegalArgumentException("Invalid http method:" + method);
            }
        }

        @Override
        public void run() {
            // Starts false and changes only through onResult, so with no listener the request is
            // sent once.
            boolean retry = false;

            do {
                // Reset on each pass so an attempt never reports values left from the one before.
                ResultCode code = ResultCode.HTTP_RESULT_UNKNOWN;
                String errMessage = null;
                HttpResponse result = null;
                InputStream in = null;
                HttpURLConnection conn = null;
                Integer httpCode = null;
                try {
                    if (isPersistent() && (request instanceof ApiRequest)) {
                        LOG.info("API:{}({})@{}+", ((ApiRequest) request).getApiName(), ((ApiRequest) request).getApiId(), request.hashCode());
                    }

                    conn = openConnection();
                    if (conn != null) {
                        int resultCode = 0;

                        // Read before getResponseCode, while it still holds the request's own URL.
                        URL srcUrl = conn.getURL();
                        // getResponseCode sends the request and follows redirects, so the URL read
                        // after it can differ from srcUrl.
                        resultCode = conn.getResponseCode();
                        httpCode = resultCode;
                        try {
                            in = conn.getInputStream();
                        } catch (IOException e) {
                            if (isRetryable()) {
                                e.printStackTrace();
                                LOG.error("Exception\n", e);
                            }
                        }

                        code = ResultCode.HTTP_RESULT_SUCC;
                        errMessage = conn.getResponseMessage();

                        result = new HttpResponse(request, resultCode, in);

                        // Check redirect
                        URL dstUrl = conn.getURL();
                        // Same path on a different host or port means the call was redirected to
                        // another server; onProgress gets the new host and port, so a move from
                        // port 443 to 8443 reports 8443.
                        if (dstUrl.getPath().equals(srcUrl.getPath())
                                && (!dstUrl.getHost().equals(srcUrl.getHost()) || dstUrl.getPort() != srcUrl.getPort())) {
                            if (listener != null) {
                                listener.onProgress(dstUrl.getHost(), dstUrl.getPort());
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // isRetryable here only controls whether the exception is printed and logged.
                    if (isRetryable()) {
                        ex.printStackTrace();
                        LOG.error("Exception\n", ex);
                    }

                    // Any Throwable, including the AssertionError from openConnection, becomes a
                    // result code, so the callback is still reached.
                    code = toResultCode(ex);
                    errMessage = ex.getMessage();
                } finally {
                    if (isSslEnabled()) {
                        LOG.debug("HttpRequest:{} - Seq:{} result:{}({}), errMessage:{}"
                                , request
                                , seq
                                , result != null ? result.getStatusCode() : null
                                , code
                                , errMessage);
                    }
                    if (isPersistent() && (request instanceof ApiRequest)) {
                        LOG.info("API:{}({})@{}-, result:{}:{}"
                                , ((ApiRequest) request).getApiName()
                                , ((ApiRequest) request).getApiId()
                                , request.hashCode()
                                , httpCode != null ? httpCode : code
                                , result != null ? result.getResult() : null
                        );
                    }
                    // If onResult throws, retry keeps its previous value: false on the first pass,
                    // true on later ones, so a throwing callback after a retry leads to another
                    // attempt.
                    try {
                        if (listener != null) {
                            retry = listener.onResult(seq, request, code, errMessage, result);
                        }
                    } catch (Exception e) {
                        LOG.error("Exception\n", e);
                    }
                }

                // Released only after onResult, so the callback can still read the response stream
                // held in result.
                if (conn != null) {
                    conn.disconnect();
                }

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LOG.error("Exception\n", e);
                    }
                }

                if (retry) {
                    // wait before retrying
                    try {
                        // Five seconds between attempts; an interrupt ends the loop without
                        // retrying, and the interrupt flag is left cleared by sleep.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }


            } while (retry);
        }
    }

    /**
     * Accepts a host only if the platform's default verifier does; the executor installs it when
     * isCacheable is true.
     */
    public static class AcceptAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    }
}
