/*
 * Runs a small HTTP tunnelling proxy. start() binds a server socket and launches an accept thread.
 * That thread wraps each accepted connection in a ProxySession, hands it the configured socket
 * factory and timeouts, and keeps it in a shared list. Each session reads request lines from the
 * client until a blank line, connects to the host and port named in the request line, replies 200
 * or 400, and then copies bytes in both directions on two threads. The accept loop drops sessions
 * whose client socket has closed, and stop() closes the server socket, joins the accept thread and
 * closes every remaining session.
 */
package com.galsario.utils.network;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpProxyServer  {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Utils");

    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /*
     *  Helper wrapper for diagnosis
     */
    public static String toHexString(byte[] buf) {
        return toHexRange(buf, 0, buf.length);
    }

    /**
     * Formats count bytes starting at offset as uppercase hex pairs joined by commas. For example,
     * the bytes 0x1F and -1 give "0x1F,0xFF", because masking with 0x0f after the shift drops the
     * sign bits of a negative byte. The range offset..offset+count must lie inside buf.
     */
    public static String toHexRange(byte[] buf, int offset, int count) {
        LOG.trace("");

        final StringBuilder sb = new StringBuilder(count*2);
        for(int i=0; i < count; i++) {
            if (i>0) sb.append(",");
            sb.append("0x");
            sb.append(HEX_DIGITS.charAt((buf[offset+i] >> 4) & 0x0f));
            sb.append(HEX_DIGITS.charAt(buf[offset+i] & 0x0f));
        }
        return sb.toString();
    }

    /**
     * Non-null only between a successful start() and stop(); getProxy() and getPort() use it to
     * tell whether the server is running.
     */
    private ServerSocket serverSocket;
    private Thread thread;

    private final List<ProxySession> sessions = new ArrayList<ProxySession>();
    /**
     * Applied as the accept timeout only when start() creates the socket, so changing it later
     * does not affect a running server. Each timeout wakes the accept loop so it can sweep closed
     * sessions and check for interruption.
     */
    private long acceptTimeout = TimeUnit.SECONDS.toMillis(60);             // default is 60 seconds

    protected void finalize() throws Throwable {
        super.finalize();

        LOG.trace("{}", Integer.toHexString(hashCode()));
    }

    public HttpProxyServer() {
        LOG.trace("{}", Integer.toHexString(hashCode()));
    }

    /**
     * Returns an HTTP proxy pointing at the bound local address, or null when the server is not
     * running.
     */
    public Proxy getProxy() {
        if (serverSocket != null) {
            return new Proxy(Proxy.Type.HTTP, serverSocket.getLocalSocketAddress());
        } else {
            return null;
        }
    }

    /**
     * Returns the bound port, which after startLocal() is the port the system chose, or -1 when
     * not running.
     */
    public int getPort() {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        } else {
            return -1;
        }
    }

    public HttpProxyServer setAcceptTimeout(long acceptTimeoutInMs) {
        this.acceptTimeout = acceptTimeoutInMs;
        return this;
    }

    public HttpProxyServer setConnectTimeout(long connectTimeoutMs) {
        this.connectTimeout = connectTimeoutMs;
        return this;
    }

    public HttpProxyServer setReadTimeout(long readTimeoutMs) {
        this.readTimeout = readTimeoutMs;
        return this;
    }

    public HttpProxyServer setSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
        return this;
    }

    /**
     * Binds to the loopback address with port 0, so the system picks a free port; read it back
     * with getPort().
     */
    public HttpProxyServer startLocal() {
        return start("127.0.0.1", 0);
    }

    public HttpProxyServer start(String host, int port) {
        LOG.trace("{}", Integer.toHexString(hashCode()));

        // A second start() on a running server does nothing and keeps the existing socket and
        // thread.
        if (serverSocket != null) {
            LOG.warn("Server started");
            return this;
        }

        final InetSocketAddress addr = new InetSocketAddress(host, port);
        try {
            serverSocket = new ServerSocket();
            // Address reuse must be set before bind() to take effect, and the timeout before
            // accept() so the loop wakes periodically.
            serverSocket.setReuseAddress(true);
            serverSocket.setSoTimeout((int)acceptTimeout);
            serverSocket.bind(addr);
            LOG.debug("Server {} binded", addr);

            thread  = new Thread(acceptLoop, "Server");
            thread.start();
        } catch (IOException ioe) {
            LOG.warn("Server {} start failed - {}", addr, ioe.getMessage());
            // A socket that did not bind is dropped, so a later start() can try again.
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                LOG.warn("Server close failed - {}", e.getMessage());
            }
            serverSocket = null;
        }

        LOG.trace("");
        return this;
    }

    /**
     * These stay null until set, and a null value leaves the session's own default in place (5
     * seconds to connect, 120 seconds to read). The accept loop reads them for each new
     * connection, so a change applies to later sessions only.
     */
    private Long connectTimeout;
    private Long readTimeout;
    private SocketFactory socketFactory;


    /**
     * Runs on the thread created by start() until it is interrupted or accept() fails. Closing the
     * server socket in stop() makes accept() throw, which ends the loop.
     */
    private final Runnable acceptLoop = new Runnable () {
        public void run() {
            LOG.trace("");

            // stop() clears the field while this loop may still run, so the loop keeps its own.
            final ServerSocket server = serverSocket;
            while(!Thread.interrupted()) {
                try {
                    // Blocks for at most acceptTimeout; a timeout lands in the empty catch below
                    // and the loop goes round again.
                    final Socket localSocket = server.accept();
                    LOG.debug("Local {} accepted", localSocket);

                    final ProxySession session = new ProxySession(localSocket);

                    if (socketFactory != null) session.setSocketFactory(socketFactory);
                    if (connectTimeout != null) session.setConnectTimeout(connectTimeout);
                    if (readTimeout    != null) session.setReadTimeout(readTimeout);
                    session.start();
                    LOG.debug("Session {} created", Integer.toHexString(session.hashCode()));
                    sessions.add(session);
                } catch (SocketTimeoutException e) {
                    // ignore
                } catch (IOException e) {
                    LOG.warn("Server accept failed - {}", e.getMessage());
                    break;
                } finally {
                    // Runs after every accept, timeout or failure, so sessions whose client socket
                    // is closed are closed and removed even when no new client arrives.
                    LOG.debug("Session count:{}", sessions.size());
                    for (Iterator<ProxySession> it = sessions.iterator(); it.hasNext(); ) {
                        final ProxySession session = it.next();
                        if (!session.isOpen()) {
                            LOG.debug("Session {} recycle", Integer.toHexString(session.hashCode()));
                            session.close();
                            it.remove();
                        }
                    }
                }

            }

            LOG.trace("");
        }
    };

    /**
     * Closes the server socket first, because interrupting the thread alone does not wake a
     * blocked accept(). It then waits for the accept thread to end before closing the sessions it
     * created, so none is added after the list is cleared.
     */
    public HttpProxyServer stop() {
        LOG.trace("{}", Integer.toHexString(hashCode()));

        if (serverSocket == null) {
            LOG.warn("Server not started");
            return this;
        }

        try {
            if (!serverSocket.isClosed()) {
                serverSocket.close();
                serverSocket = null;
            }
        } catch (IOException e) {
            LOG.warn("Server stop failed - {}", e.getMessage());
        }

        try {
            if (thread != null) {
                LOG.trace("");

                thread.interrupt();
                thread.join();
                thread = null;

                LOG.trace("");
            }
        } catch (InterruptedException e) {
            LOG.warn("Server thread join failed - {}", e.getMessage());
        }

        for(ProxySession session: sessions) {
            session.close();
        }
        sessions.clear();

        LOG.trace("");
        return this;
    }

    /*
     *  One session only handles one local connection
     */
    static class ProxySession {
        /**
         * Matches a request line of the form METHOD host:port PROTOCOL/version; for "CONNECT
         * host:443 HTTP/1.1", group 1 is "host" and group 2 is "443". Any uppercase method
         * matches. Because the host group is greedy, the port is taken after the last colon that
         * is followed by digits and a space, so "[::1]:443" gives host "[::1]".
         */
        final static String CONNECT_PATTERN = "^[A-Z]+ (.+):([0-9]+) [A-Z]+/[0-9\\\\.+]";

        /**
         * The request-line terminator; its length is also subtracted when a line is decoded.
         */
        private final static byte[] CRLF = new byte[] {'\r', '\n'};
        private final static int MODE_HTTP   = 0;
        private final static int MODE_TUNNEL = 1;

        private final Socket localSocket;
        private Socket remoteSocket;

        /**
         * Written only by the client thread: HTTP while reading request headers, TUNNEL once the
         * remote connection succeeds.
         */
        private int mode = MODE_HTTP;

        private      Thread localThread;
        private      Thread remoteThread;
        private long connectTimeout = TimeUnit.SECONDS.toMillis(5);     // default 5 seconds
        private long readTimeout   = TimeUnit.SECONDS.toMillis(120);    // default 120 seconds

        private SocketFactory socketFactory = SocketFactory.getDefault();

        public ProxySession(@NonNull Socket localSocket) {
            LOG.trace("{}", Integer.toHexString(hashCode()));

            this.localSocket = localSocket;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            LOG.trace("{}", Integer.toHexString(hashCode()));
        }

        /**
         * Counts how many bytes of CRLF have been seen in a row; only the client thread feeds it.
         */
        private int matchIndex = 0;

        /**
         * Feeds one byte into the CRLF matcher and returns true on the byte that completes the
         * pair, resetting the count for the next line. For the input '\r', '\n' it returns false,
         * then true.
         */
        @VisibleForTesting
        public boolean matchesCrlf(int c) {
            if (c == CRLF[matchIndex]) {
                matchIndex++;
                if (matchIndex >= CRLF.length) {
                    matchIndex = 0;
                    return true;
                }
            } else {
                matchIndex = 0;
            }

            return false;
        }

        /**
         * A session counts as open until its client socket closes. Either relay thread closes that
         * socket on exit, which is what lets the accept loop recycle the session.
         */
        public boolean isOpen() {
            return !localSocket.isClosed();
        }

        /**
         * Copies remote bytes to the client until the remote ends the stream, a read times out
         * after readTimeout, or either socket fails. Closing the streams in try-with-resources
         * also closes their sockets.
         */
        private final Runnable remoteToClient = new Runnable() {
            @Override
            public void run() {
                LOG.trace("");

                final byte[] readBuf = new byte[4*1024];

                try (InputStream  remoteIs = remoteSocket.getInputStream();
                     OutputStream localOs = localSocket.getOutputStream()) {
                    while (!Thread.interrupted()) {
                        final int len = remoteIs.read(readBuf);
                        if (len == -1) {
                            LOG.debug("Remote EOS");
                            break;
                        }
                        localOs.write(readBuf, 0, len);
                    }
                } catch (IOException e) {
                    LOG.warn("Remote {} process failed - {}", remoteSocket, e.getMessage());
                } finally {
                    // Close local socket here to bring down the paired thread (i.e. clientToRemote)
                    try {
                        if (localSocket != null && !localSocket.isClosed()) {
                            localSocket.close();
                            LOG.debug("Local {} close", localSocket);
                        }
                    } catch (IOException e) {
                        LOG.warn("Local {} close failed - {}", localSocket, e.getMessage());
                    }
                }

                LOG.trace("");
            }
        };


        /**
         * Runs on the client thread. In HTTP mode it reads the request byte by byte, remembers the
         * host and port from the last matching line, and on the blank line that ends the headers
         * it connects and replies. In TUNNEL mode it forwards client bytes to the remote in 4 KB
         * reads. Any failure or end of stream ends the thread, and the finally block closes the
         * remote socket so remoteToClient stops too.
         */
        private final Runnable clientToRemote = new Runnable() {
            public void run() {
                LOG.trace("");

                final String linePattern = CONNECT_PATTERN;
                final Pattern lp = Pattern.compile(linePattern);

                final ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
                final byte[] readBuf = new byte[4*1024];

                try (InputStream localIs = localSocket.getInputStream()) {
                    String connectedHost = null;
                    int    connectedPort = -1;
                    OutputStream remoteOs = null;

                    while (!Thread.interrupted()) {
                        switch (mode) {
                            case MODE_HTTP: {
                                // read a line only
                                final int c = localIs.read();
                                // End of stream before the headers finish is treated as a failure
                                // and ends the session.
                                if (c == -1) {
                                    throw new IOException("Local EOS - HTTP");
                                } else {
                                    lineBuf.write(c);

                                    if (matchesCrlf(c)) {
                                        // Decodes the line without its trailing CRLF; for "Host:
                                        // h\r\n" (9 bytes) it decodes the first 7.
                                        final String line = new String(lineBuf.toByteArray(), 0, lineBuf.size() - CRLF.length, "UTF-8");

                                        // empty line
                                        if (line.isEmpty()) {
                                            LOG.debug("Remote {}:{} connecting", connectedHost, connectedPort);

                                            // Creates a fresh socket for each session from the
                                            // configured factory, with the same read timeout as
                                            // the client side, so an idle tunnel ends after
                                            // readTimeout.
                                            remoteSocket = socketFactory.createSocket();
                                            remoteSocket.setKeepAlive(true);
                                            remoteSocket.setSoTimeout((int)readTimeout);
                                            remoteSocket.setTcpNoDelay(true);

                                            try {
                                                // If no request line matched, the host is null and
                                                // the port -1, so both attempts throw
                                                // IllegalArgumentException and the client gets 400.
                                                // The retry passes the host name unresolved, leaving
                                                // resolution to the socket the factory made.
                                                remoteSocket.connect(new InetSocketAddress(connectedHost, connectedPort), (int)connectTimeout);
                                            } catch (IOException | IllegalArgumentException e1) {
                                                try {
                                                    remoteSocket.connect(InetSocketAddress.createUnresolved(connectedHost, connectedPort), (int)connectTimeout);
                                                } catch (IOException | IllegalArgumentException e2) {
                                                    LOG.warn("Remote {} connect failed - {}", remoteSocket, e2.getMessage());
                                                }
                                            }

                                            if (remoteSocket.isConnected()) {
                                                LOG.debug("Remote {} connected", remoteSocket);

                                                // reply it to the local, before any remote byte
                                                localSocket.getOutputStream().write ("HTTP/1.1 200 Connection established\r\n".getBytes("UTF-8"));
                                                localSocket.getOutputStream().write("\r\n".getBytes("UTF-8"));

                                                // remoteSocket ==> localSocket
                                                remoteThread = new Thread(remoteToClient, "R-"+Integer.toHexString(ProxySession.this.hashCode()));
                                                remoteThread.start();

                                                // From the next loop pass on, raw client bytes are
                                                // forwarded and lineBuf is no longer used.
                                                mode = MODE_TUNNEL;
                                                remoteOs = remoteSocket.getOutputStream();
                                            } else {
                                                // A failed connect answers 400 and leaves the mode
                                                // unchanged, so the loop keeps reading from the
                                                // client.
                                                LOG.debug("Remote {} rejected", remoteSocket);

                                                localSocket.getOutputStream().write ("HTTP/1.1 400 Bad Request\r\n".getBytes("UTF-8"));
                                                localSocket.getOutputStream().write("\r\n".getBytes("UTF-8"));
                                            }
                                        } else {
                                            // Only lines matching CONNECT_PATTERN set the target;
                                            // other header lines are read and discarded, and the
                                            // buffer is cleared after every non-empty line.
                                            final Matcher m = lp.matcher(line);
                                            if (m.find()) {
                                                connectedHost = m.group(1);
                                                connectedPort = Integer.parseInt(m.group(2));
                                                LOG.debug("Remote {}:{} requested", connectedHost, connectedPort);
                                            }
                                            lineBuf.reset();
                                        }
                                    }
                                }
                                break;
                            }

                            case MODE_TUNNEL: {
                                final int len = localIs.read(readBuf);
                                if (len == -1) {
                                    throw new IOException("Local EOS - TUNNEL");
                                } else {
                                    if (remoteOs != null) {
                                        remoteOs.write(readBuf, 0, len);
                                    }
                                }
                                break;
                            }
                        }
                    }
                } catch (IOException e) {
                    LOG.warn("Local {} process failed - {}", localSocket, e.getMessage());
                } finally {
                    try {
                        if (remoteSocket != null && !remoteSocket.isClosed()) {
                            remoteSocket.close();
                            LOG.debug("Remote {} close", remoteSocket);
                        }
                    } catch (IOException e) {
                        LOG.warn("Remote {} close failed - {}", remoteSocket, e.getMessage());
                    }
                }

                LOG.trace("");
            }
        };

        public ProxySession setConnectTimeout(long connectTimeoutMs) {
            this.connectTimeout = connectTimeoutMs;
            return this;
        }

        public ProxySession setReadTimeout(long readTimeoutMs) {
            this.readTimeout = readTimeoutMs;
            return this;
        }

        public ProxySession setSocketFactory(SocketFactory socketFactory) {
            this.socketFactory = socketFactory;
            return this;
        }

        /**
         * Applies keep-alive, the read timeout and no-delay to the client socket, logging rather
         * than failing if that is refused. It then starts the client thread; a repeat call does
         * not start a second one.
         */
        public ProxySession start() {
            LOG.trace("{}", Integer.toHexString(hashCode()));

            try {
                // localSocket ==> remoteSocket
                localSocket.setKeepAlive(true);
                // With this timeout, a client silent for readTimeout ms makes the client thread's
                // read throw, which closes the session.
                localSocket.setSoTimeout((int)readTimeout);
                localSocket.setTcpNoDelay(true);
            } catch (IOException e) {
                LOG.warn("Local {} config failed - {}", localSocket, e.getMessage());
            }

            if (localThread == null) {
                localThread = new Thread(clientToRemote, "L-" + Integer.toHexString(hashCode()));
                localThread.start();
            }

            LOG.trace("");
            return this;
        }

        /**
         * Closes each socket before interrupting and joining its thread, because a thread blocked
         * in a socket read does not wake on interrupt alone; the close makes the read throw so
         * join() can return. Repeated calls skip sockets already closed and threads already
         * joined.
         */
        public ProxySession close() {
            LOG.trace("{}", Integer.toHexString(hashCode()));

            try {
                if (localSocket != null && !localSocket.isClosed()) {
                    localSocket.close();
                    LOG.debug("Local {} close", localSocket);
                }
            } catch (IOException e) {
                LOG.warn("Local {} close failed - {}", localSocket, e.getMessage());
            }

            try {
                if (localThread != null) {
                    LOG.trace("");

                    localThread.interrupt();
                    localThread.join();
                    localThread = null;

                    LOG.trace("");
                }
            } catch (InterruptedException e) {
                LOG.warn("Local thread join failed - {}", e.getMessage());
            }


            // remoteSocket <== localSocket
            try {
                if (remoteSocket != null && !remoteSocket.isClosed()) {
                    remoteSocket.close();
                    LOG.debug("Remote {} close", remoteSocket);
                }
            } catch (IOException e) {
                LOG.warn("Remote {} close failed - {}", remoteSocket, e.getMessage());
            }

            try {
                if (remoteThread != null) {
                    LOG.trace("");

                    remoteThread.interrupt();
                    remoteThread.join();
                    remoteThread = null;

                    LOG.trace("");
                }
            } catch (InterruptedException e) {
                LOG.warn("Remote thread join failed - {}", e.getMessage());
            }

            LOG.trace("");
            return this;
        }


    }

}
