/*
 * Wraps one TCP socket, plain or TLS, for talking to a relay or peer over simple HTTP requests. A
 * caller constructs it, calls connect, and then uses probe, connectRelay or the raw send methods,
 * all of which share one character reader and writer. connect turns on relay mode when a non-empty
 * source key is given, and both probe and connectRelay use that key or mode. Responses are parsed
 * by HttpResponseReader. Failures are logged and reported as false or null rather than thrown.
 */
package com.galsario.m360;

import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelaySocket {
    private final Logger log = LoggerFactory.getLogger("ST-M360");
    /**
     * One default factory, using the platform's default trust settings, is shared by all
     * instances.
     */
    private static final SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

    private final boolean secure;
    private Socket socket;
    private Writer writer;
    private Reader  reader;
    private String  srcKey;
    private OutputStream outputStream;

    private String host;
    private int    port;
    /**
     * Set to true by connect when srcKey is non-empty and never reset to false.
     */
    private boolean relayMode;

    // timeout in milliseconds
    private static final int CONNECT_TIMEOUT_MS = 15000;
    /**
     * Once set, a read that blocks longer than this throws SocketTimeoutException, which probe and
     * connectRelay catch as an IOException and report as a null response.
     */
    private static final int READ_TIMEOUT_MS = 15000;

    /**
     * true builds an unconnected TLS socket from the default factory, checking the relay's host
     * name, false a plain one; a failure to create the TLS socket is logged, not thrown.
     */
    public RelaySocket(boolean secure) {
        this.secure = secure;
        if (secure) {
            try {
                SSLSocket tls = (SSLSocket) sslSocketFactory.createSocket();
                // The relay's certificate must name the host connected to.
                SSLParameters parameters = tls.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                socket = tls;
            } catch (IOException e) {
                log.warn("Failed to create socket - {}", e.getMessage());
            }
        } else {
            socket = new Socket();
        }
    }

    /**
     * The reader, writer and socket are closed in that order inside one try, so an IOException
     * from an earlier close skips the later ones and is only logged.
     */
    public void close() {
        try {
            if (reader != null) {
                reader.close();
            }

            if (writer != null) {
                writer.close();
            }

            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            log.warn("Failed to close socket - {}", e.getMessage());
        }
    }

    /**
     * Host, port and key are stored even when the connection fails. The InetSocketAddress
     * constructor resolves the host name; an unresolvable name makes connect throw
     * UnknownHostException, which is reported as false.
     */
    public boolean connect(String host, int port, String srcKey) {
        boolean result = true;

        this.host = host;
        this.port = port;
        this.srcKey = srcKey;

        if (TextUtils.isEmpty(srcKey) == false) {
            relayMode = true;
        }

        InetSocketAddress peer = new InetSocketAddress(host, port);

        try {
            socket.connect(peer, CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(READ_TIMEOUT_MS);
            // Keep-alive and TCP_NODELAY are set; with Nagle's algorithm off, small request writes
            // are sent without waiting to be coalesced.
            socket.setKeepAlive(true);
            socket.setTcpNoDelay(true);
            socket.setTrafficClass(0x20);

            outputStream = socket.getOutputStream();
            // The writer and reader use the platform default charset, and every request is written
            // as text through the writer.
            writer = new OutputStreamWriter(outputStream);
            reader = new InputStreamReader(socket.getInputStream());
        } catch (SocketException e) {
            log.warn("Failed - {}", e.getMessage());
            result = false;
        } catch (IOException e) {
            log.warn("Failed - {}", e.getMessage());
            result = false;
        }

        return result;
    }

    public Reader getReader() {
        return reader;
    }

    public Socket getSocket() {
        return socket;
    }

    public OutputStream getOutputStream() { return outputStream; }

    public Writer getWriter() {
        return writer;
    }

    public boolean isRelayMode() {
        return relayMode;
    }

    public boolean isSecure() {
        return secure;
    }

    public HttpResponseReader.HttpResponse probe() {
        // isConnected stays true after the socket is closed, so this check only catches a socket
        // that never connected.
        if (socket.isConnected() == false) {
            log.error("connection have already disconnect or have not established");

            return null;
        }

        String method = "POST";
        String path = "/probe";
        String httpVersion = "HTTP/1.1";
        String userAgent = "User-Agent: MirroringAssist/1.1.8.1";
        String contentType = "Content-Type: text/json";
        String contentLength = "Content-Length: 0";

        // Produces "POST /probe HTTP/1.1" with the User-Agent, Content-Type and a zero
        // Content-Length header, each ending in CRLF, and then a blank line.
        String stRequest = String.format("%s %s %s\r\n%s\r\n%s\r\n%s\r\n\r\n",
                                          method, path, httpVersion, userAgent, contentType, contentLength);

        HttpResponseReader.HttpResponse response = null;

        try {
            writer.write(stRequest);
            writer.flush();

            HttpResponseReader httpResponseReader = new HttpResponseReader();
            httpResponseReader.setReader(reader);
            // In relay mode the status line is read with parseStatusLine(6); otherwise
            // readStatusLine is used.
            if (relayMode == true) {
                httpResponseReader.parseStatusLine(6);
            } else {
                httpResponseReader.readStatusLine();
            }
            List<String> headers = httpResponseReader.getHeaders();
            // A body is read only when headers were parsed and Content-Length is positive; a
            // missing or zero length leaves the body unread.
            if (headers != null && headers.size() > 0) {
                Integer contentLengthHeader = httpResponseReader.getContentLength();
                if (contentLengthHeader != null && contentLengthHeader.intValue() > 0) {
                    httpResponseReader.readBody(contentLengthHeader);
                }
            }
            httpResponseReader.closeReader();

            response = httpResponseReader.getResponse();
        } catch (IOException e) {
            log.warn("Failed to probe - {}", e.getMessage());
        }
        return response;
    }

    /**
     * Query values are inserted by %s as given, not URL-encoded, so they must already be valid in
     * a query string; a null srcKey appears as the text "null". Example: key "k", host "d", port 5
     * gives "/api/agent_connect.json?src_key=k&host=d&host_port=5".
     */
    public HttpResponseReader.HttpResponse connectRelay(String targetHost, int targetPort) {
        if (socket.isConnected() == false) {
            log.error("connection have already disconnect or have not established");

            return null;
        }

        String method = "GET";
        String httpVersion = "HTTP/1.1";
        String userAgent = "User-Agent: MirroringAssist/1.1.8.1";
        String contentLength = "Content-Length: 0";

        String pathFormat = "/api/agent_connect.json?src_key=%s&host=%s&host_port=%s";
        String path = String.format(pathFormat, srcKey, targetHost, targetPort);

        String stRequest = String.format("%s %s %s\r\n%s\r\n%s\r\n\r\n",
                                         method, path, httpVersion, userAgent, contentLength);

        HttpResponseReader.HttpResponse response = null;

        try {
            writer.write(stRequest);
            writer.flush();

            HttpResponseReader httpResponseReader = new HttpResponseReader();
            httpResponseReader.setReader(reader);
            // Unlike probe, the status line here is always read with readStatusLine, whatever the
            // relay mode.
            httpResponseReader.readStatusLine();
            List<String> headers = httpResponseReader.getHeaders();
            if (headers != null && headers.size() > 0) {
                Integer contentLengthHeader = httpResponseReader.getContentLength();
                if (contentLengthHeader != null && contentLengthHeader.intValue() > 0) {
                    httpResponseReader.readBody(contentLengthHeader);
                }
            }
            httpResponseReader.closeReader();

            response = httpResponseReader.getResponse();
        } catch (IOException e) {
            log.warn("Failed to connect relay - {}", e.getMessage());
        }
        return response;
    }

    /**
     * Writes the text as given and flushes it at once. An IOException is only logged, so the
     * caller cannot tell whether the data was sent.
     */
    public void send(String data) {
        try {
            writer.write(data);
            writer.flush();
        } catch (IOException e) {
            log.warn("Failed to send message - {}", e.getMessage());
        }
    }

    /**
     * Sends the whole char array through the same writer and flushes it, with failures only
     * logged, like send.
     */
    public void sendBuffer(char data[]) {
        try {
            writer.write(data);
            writer.flush();
        } catch (IOException e) {
            log.warn("Failed to send buffer - {}", e.getMessage());
        }
    }
}
