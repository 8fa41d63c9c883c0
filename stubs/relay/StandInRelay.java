/*
 * Accepts TLS connections on the given address and serves each one on its own daemon thread. A
 * connect request whose src_key names a registered receiver gets an empty 200 and opens a socket
 * to that receiver; an unknown or missing key gets an empty 404. From then on the sender's bytes
 * go to the receiver unchanged. Each HTTP reply from the receiver goes back behind a six-digit hex
 * length of its head and body.
 */
package relay;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's relay, which cannot be had here: a TLS server on loopback that joins a
 * sender to a receiver it cannot reach directly. Receivers register under a relay key; a sender's
 * GET /api/agent_connect.json?src_key=KEY opens a tunnel to the receiver with that key (404 for a
 * key it does not know). Through the tunnel the sender's bytes pass as they are, and each HTTP reply
 * of the receiver reaches the sender behind a 6-character frame tag, its length in hex. Its
 * certificate is stubs/relay/relay.p12, which the test run trusts.
 */
public class StandInRelay implements Closeable {
    private static final char[] PASSWORD = "standin".toCharArray();
    private final ServerSocket server;
    private final Map<String, InetSocketAddress> agents = new ConcurrentHashMap<>();
    private final AtomicInteger tunnels = new AtomicInteger();
    private volatile boolean closed;

    public StandInRelay(InetAddress address, String keyStorePath) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new java.io.FileInputStream(keyStorePath)) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(0, 8, address);
        Thread accept = new Thread(this::accept, "relay-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** A receiver joins the relay under a key. */
    public void register(String key, InetSocketAddress receiver) {
        agents.put(key, receiver);
    }

    /** How many tunnels were opened. */
    public int tunnels() {
        return tunnels.get();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket sender = server.accept();
                Thread t = new Thread(() -> serve(sender), "relay");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket sender) {
        try (Socket s = sender) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            String request = readLine(in);
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                // headers of the connect call carry nothing the relay needs
            }
            String key = request == null ? null : param(request, "src_key");
            InetSocketAddress receiver = key == null ? null : agents.get(key);
            if (receiver == null) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket r = new Socket(receiver.getAddress(), receiver.getPort())) {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                tunnels.incrementAndGet();
                Thread back = new Thread(() -> frameReplies(r, out), "relay-back");
                back.setDaemon(true);
                back.start();
                in.transferTo(r.getOutputStream());
            }
        } catch (IOException e) {
            // either side went away
        }
    }

    /** Passes each HTTP reply of the receiver to the sender behind its frame tag. */
    private static void frameReplies(Socket receiver, OutputStream sender) {
        try {
            DataInputStream in = new DataInputStream(receiver.getInputStream());
            for (String status = readLine(in); status != null; status = readLine(in)) {
                StringBuilder head = new StringBuilder(status).append("\r\n");
                int length = 0;
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    head.append(h).append("\r\n");
                    if (h.toLowerCase(Locale.US).startsWith("content-length:")) {
                        length = Integer.parseInt(h.substring(15).trim());
                    }
                }
                head.append("\r\n");
                byte[] body = new byte[length];
                in.readFully(body);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                reply.write(head.toString().getBytes(StandardCharsets.US_ASCII));
                reply.write(body);
                byte[] tag = String.format(Locale.US, "%06x", reply.size()).getBytes(StandardCharsets.US_ASCII);
                ByteArrayOutputStream framed = new ByteArrayOutputStream();
                framed.write(tag);
                reply.writeTo(framed);
                sender.write(framed.toByteArray());
                sender.flush();
            }
        } catch (IOException e) {
            // the tunnel closed
        }
    }

    private static String param(String requestLine, String name) {
        int from = requestLine.indexOf(name + "=");
        if (from < 0) {
            return null;
        }
        int end = from + name.length() + 1;
        while (end < requestLine.length() && requestLine.charAt(end) != '&' && requestLine.charAt(end) != ' ') {
            end++;
        }
        return requestLine.substring(from + name.length() + 1, end);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                return sb.toString();
            }
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        server.close();
    }
}
