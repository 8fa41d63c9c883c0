/*
 * Sends mirror data to a receiver as an OutputStream whose bytes go to a socket set up by a
 * background thread. connect records the target and starts that thread. Its run opens a direct or
 * relayed connection, sends a GET with an optional Digest retry, starts an NtpServer, reads the
 * receiver's display plist from the GET body, and POSTs the session plist. The socket's output
 * stream is stored only after that, so write and flush drop data until then. Failed writes and
 * flushes, and most setup failures, go through teardown, which notifies onStopped once per
 * connect; close stops the thread and clears the configuration.
 */
package com.galsario.m360;

import android.os.Environment;
import android.text.TextUtils;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.galsario.m360.AirPlayHttp.AuthGetRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MirrorStream extends OutputStream implements Runnable {

    private static final boolean DUMP_ENABLED = false;

    /**
     * Callbacks run on the setup thread, or on whichever thread calls write, flush or close.
     */
    public interface MirrorListener {

        void onRejected();

        void onAuthRequired(String realm, String nonce);

        /**
         * errorCode is null for plain stops and for close, or the mapErrorCode result after a
         * failed write or flush.
         */
        void onStopped(Integer errorCode);

        void onSizeChanged(int width, int height);
    }

    private final Logger logger = LoggerFactory.getLogger("ST-M360");
    private MirrorListener listener;
    private NtpServer ntpServer;

    /**
     * Created afresh by each connect, used by run, and closed by close.
     */
    private RelaySocket connection;

    private String host;
    private int port;
    private String password;

    private String relayHost;
    private String relayToken;
    private int relayPort;

    /**
     * Display values parsed from the GET body; they stay 0, null or false when the plist lacks
     * them or fails to parse.
     */
    private int height;
    private int width;

    private int frameRate;
    private boolean overscanned;

    /**
     * Set only at the end of a successful run; while it is null, write and flush do nothing.
     */
    private OutputStream outputStream;
    private String clientName;
    private Thread thread;
    private String version;

    private final String deviceId;
    private final String userAgent;
    /**
     * closed lets teardown run at most once per connect, and connect sets it back to false.
     */
    private boolean closed;
    private boolean connected;

    public MirrorStream(String name, String ver, String deviceId) {
        // Example: name "app" and ver "1.0" give the User-Agent value app/1.0.
        this.userAgent = String.format(Locale.US, "%s/%s", name, ver);
        this.deviceId = deviceId;
        this.connected = false;
    }

    private void dumpPlist(byte[] plist) {
        try {
            String filename = Environment.getExternalStorageDirectory() + File.separator + "dump.plist";
            FileOutputStream fos = new FileOutputStream(filename);
            fos.write(plist);
            fos.close();
        } catch (Exception e) {
            logger.warn("Failed to dump BPlist- {}", e.getMessage());
        }
    }

    /**
     * Relay mode needs all three values: a non-empty host, a non-empty token and a positive port.
     * connect passes this result to RelaySocket, so setRelay must be called before connect.
     */
    private boolean hasRelay() {
        return !TextUtils.isEmpty(this.relayHost)
                && !TextUtils.isEmpty(this.relayToken)
                && this.relayPort > 0;
    }

    private void stop() {
        teardown(null);
    }

    /**
     * Because the check and set happen under the lock, only the first caller gets through, so
     * simultaneous failures on the setup thread and a writer produce a single onStopped. This
     * closes the output stream but not the RelaySocket itself.
     */
    private void teardown(Integer errorCode) {
        synchronized (this) {
            if (this.closed) {
                return;
            }
            closed = true;
        }
        if (listener != null) {
            listener.onStopped(errorCode);
        }

        if (ntpServer != null) {
            ntpServer.close();
            ntpServer = null;
        }

        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (IOException e1) {
                logger.warn("Failed to close socket\n", e1);
            }
            this.outputStream = null;
        }
        this.connected = false;
    }

    /**
     * Map IOException message to error code
     *
     * @param e - exception
     * @return null when no mapping rule matches, else the mapped error code
     */
    private Integer mapErrorCode(Exception e) {
        Integer errorCode = null;

        if (e != null) {
            String message = e.getMessage();
            if (!TextUtils.isEmpty(message)) {
                // Example: a message such as "write failed: EPIPE" gives -7; this is the only
                // mapping rule.
                if (message.contains("EPIPE")) {
                    errorCode = -7;
                }
            }
        }

        return errorCode;
    }

    /**
     * Apart from this setter, only teardown changes the flag, and it resets it to false.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean getConnected() {
        return this.connected;
    }

    /**
     * Reads closed before shutting anything, to learn whether teardown already ran. Closes the
     * stream and socket, interrupts the setup thread and waits for it, then clears every setting;
     * if no teardown happened yet, stop still delivers onStopped(null). If join is interrupted,
     * thread stays set.
     */
    @Override
    public void close() {
        boolean state;
        synchronized (this) {
            state = this.closed;
        }
        try {
            if (outputStream != null)
                outputStream.close();

            if (connection != null)
                connection.close();

        } catch (IOException e) {
            logger.warn("Failed to close socket\n", e);
        }

        if (thread != null) {
            try {
                thread.interrupt();
                // join blocks until run returns, so close must not be called on the setup thread
                // itself, including from a listener callback made there.
                thread.join();
                thread = null;
            } catch (InterruptedException e) {
                logger.warn("Failed to stop mirror thread\n", e);
            }
        }
        clientName = null;
        port = 0;
        host = null;
        relayHost = null;
        relayToken = null;
        relayPort = 0;
        password = null;
        height = 0;
        width = 0;
        frameRate = 0;
        overscanned = false;
        version = null;
        if (!state) {
            stop();
        }
    }

    @Override
    public void flush() throws IOException {
        try {
            if (outputStream != null) {
                outputStream.flush();
            }
        } catch (IOException e) {
            logger.warn("Failed to flush mirror stream\n", e);
            teardown(mapErrorCode(e));
        }
    }

    /**
     * Resets closed so a later teardown can notify again, then creates a new RelaySocket and
     * thread on each call. run reads clientName, listener and relay settings, so set those before
     * calling.
     */
    public void connect(String host, int port, String password) {
        closed = false;
        this.host = host;
        this.port = port;
        // Ports 7000 and 47000 are replaced by 7100; any other port is used as given.
        if (7000 == port || 47000 == port) {
            this.port = 7100;
        }
        this.password = password;
        connection = new RelaySocket(hasRelay());
        thread = new Thread(this);
        thread.start();
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public void setListener(MirrorListener listener) {
        this.listener = listener;
    }

    public void setRelay(String relayHost, int relayPort, String relayToken) {
        this.relayHost = relayHost;
        this.relayPort = relayPort;
        this.relayToken = relayToken;
    }

    @Override
    public void run() { // for stream connect
        logger.info("+ addr:{} port:{}", host, port);
        AuthGetRequest auth;

        try {
            // connect
            boolean hasRelay = hasRelay();
            // Relay path: open the relay link with the token, then ask it to reach host:port.
            // Statuses 401, 407, 500, 403 and 404 abort setup; any other status continues,
            // including other 5xx codes.
            if (hasRelay) {
                if (!connection.connect(relayHost, relayPort, relayToken)) {
                    throw new IOException("Relay socket connect failed");
                }
                HttpResponseReader.HttpResponse relayResponse = connection.connectRelay(host, port);
                if (relayResponse == null) {
                    throw new IOException("Relay connect API failed");
                } else {
                    switch (relayResponse.statusCode) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                        case HttpURLConnection.HTTP_PROXY_AUTH:
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                        case HttpURLConnection.HTTP_FORBIDDEN:
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            throw new IOException("Relay connect failed, " + relayResponse.statusMessage);
                        default:
                            break;
                    }
                }
            } else {
                if (!connection.connect(host, port, null)) {
                    throw new IOException("Socket connect failed");
                }
            }
            // Created only after a successful connect; both catches return, so auth is always set
            // in the blocks below.
            auth = new AuthGetRequest();
        } catch (IOException e) {
            logger.error("Failed to connect device\n", e);
            stop();
            logger.info("-");
            return;
        } catch (RuntimeException e) {
            logger.error("RuntimeException, Failed to connect device\n", e);
            stop();
            logger.info("-");
            return;
        }

        try {
            // feature detect and authentication
            String digest = null;
            HttpResponseReader.HttpResponse response;
            final int MAX_RETRY = 2;
            // The server nonce stays in auth.nonce. The first pass sends no credentials. A 401 with
            // a password computes the digest once and retries. A second 401 goes to
            // onAuthRequired.
            for (int i = 0; i < MAX_RETRY; i++) {
                final String authorization;
                // Only the first 401 with a password sets digest, so the Authorization header
                // appears from the second pass on.
                if (!TextUtils.isEmpty(digest)) {
                    authorization = AuthGetRequest.authorizationHeader("AirPlay", auth.realm, auth.nonce, digest);
                } else {
                    authorization = null;
                }
                // A clientName that was never set is formatted as the text null.
                response = auth.sendGet(connection, this.userAgent, this.deviceId, clientName, authorization);
                if (response == null) {
                    throw new IOException("auth phase1 failed");
                } else {
                    switch (response.statusCode) {
                        case HttpURLConnection.HTTP_UNAUTHORIZED:
                            // Without a password, the first 401 goes straight to onAuthRequired.
                            if (!TextUtils.isEmpty(password) && TextUtils.isEmpty(digest)) {
                                digest = AuthGetRequest.digestResponse("AirPlay", password, auth.realm, auth.nonce);
                                logger.debug("response:{}", digest);
                                continue;
                            }
                            if (listener != null) {
                                listener.onAuthRequired(auth.realm, auth.nonce);
                            }
                            // The socket is closed here because the RuntimeException catch below
                            // skips stop, so no onStopped follows onAuthRequired or onRejected.
                            connection.close();
                            throw new RuntimeException("Authentication required");
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            if (listener != null) {
                                listener.onRejected();
                            }
                            connection.close();
                            throw new RuntimeException("Rejected by peer");
                        default:
                            break;
                    }

                    // Any other 4xx (400 to 499 except 401 and 404) aborts with an IOException,
                    // and that path does call stop.
                    if (response.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST
                            && response.statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
                        throw new IOException("Connection rejected status:" + response.statusCode);
                    }
                    // other non-success statuses retry the request
                    if (response.statusCode >= HttpURLConnection.HTTP_OK
                            && response.statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
                        break;
                    }
                }
            }
            // If two passes bring no 2xx, the loop just ends and setup continues here.
            // awaitStarted blocks until the NTP server has started; teardown closes it.
            ntpServer = new NtpServer();
            ntpServer.start();
            ntpServer.awaitStarted();
        } catch (IOException e) {
            logger.error("Failed to connect device\n", e);
            stop();
            logger.info("-");
            return;
        } catch (RuntimeException e) {
            logger.error("RuntimeException, Failed to connect device\n", e);
            logger.info("-");
            return;
        }

        String plistText = null;
        try {
            // check session capability
            if (auth.getConnection().getBody() != null) {
                plistText = new String(auth.getConnection().getBody());
            }
            if (!TextUtils.isEmpty(plistText)) {
                // A missing width, height or version key, or a value of the wrong type, throws
                // here. Fields parsed before the failure keep their new values, and the rest keep
                // their previous ones.
                NSDictionary plist = (NSDictionary) PropertyListParser.parse(
                        new ByteArrayInputStream(plistText.getBytes("UTF-8")));
                width = ((NSNumber) (plist.objectForKey("width"))).intValue();
                height = ((NSNumber) (plist.objectForKey("height"))).intValue();
                version = ((NSString) plist.objectForKey("version")).toString();

                NSNumber refreshRate = (NSNumber) plist.objectForKey("refreshRate");
                if (refreshRate != null) {
                    double rate = refreshRate.doubleValue();
                    // The value is inverted and truncated to int: 0.02 gives 50, 0 gives 30, and a
                    // missing key leaves frameRate unchanged.
                    frameRate = rate != 0 ?
                            (int) (1.0 / rate) : 30;
                }
                NSNumber overScanned = (NSNumber) plist.objectForKey("overscanned");
                if (overScanned != null) {
                    overscanned = overScanned.boolValue();
                }
            } else {
                throw new Exception("Empty bplist response");
            }
        } catch (Exception e) {
            logger.error("Failed to parse plist\n", e);
            logger.warn("plist:{}", plistText);
        }

        try {
            logger.info("width:{} height:{} version:{} frameRate:{} overscanned:{}",
                    width, height, version, frameRate, overscanned
            );
            // A new PlistPostRequest per setup always builds a fresh dictionary with a new session
            // ID; its null return is ignored.
            final AirPlayHttp.PlistPostRequest postRequest = new AirPlayHttp.PlistPostRequest();
            postRequest.sendPost(connection, userAgent, deviceId, clientName);

            // Storing the stream here is what makes write and flush start forwarding; if the POST
            // throws, it stays null.
            outputStream = connection.getOutputStream();

            // notify resolution changed
            if (listener != null) {
                // Reports the parsed size, which is 0x0 when the plist could not be read.
                listener.onSizeChanged(width, height);
            }
        } catch (IOException e) {
            logger.error("Failed to connect device\n", e);
            stop();
        } catch (RuntimeException e) {
            logger.error("RuntimeException, Failed to connect device\n", e);
        }
        logger.info("-");
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        try {
            if (this.outputStream != null) {
                this.outputStream.write(buffer);
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.warn("Failed to write mirror stream\n", e);
            teardown(mapErrorCode(e));
        }
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        try {
            if (this.outputStream != null) {
                this.outputStream.write(buffer, offset, count);

            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.warn("Failed to write mirror stream\n", e);
            teardown(mapErrorCode(e));
        }
    }

    @Override
    public void write(int oneByte) {
        try {
            if (this.outputStream != null) {
                this.outputStream.write(oneByte);
            }
        } catch (IOException e) {
            e.printStackTrace();
            logger.warn("Failed to write mirror stream\n", e);
            teardown(mapErrorCode(e));
        }
    }

}
