package receiver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

/**
 * Stand-in for a screen-mirroring receiver on the network (a TV or a receiver program), which
 * cannot be had here. It advertises _airplay._tcp and _raop._tcp over mDNS with the TXT keys the
 * app reads, and serves the mirroring connection the app opens: GET /stream.xml (with a Digest
 * challenge when it has a password, 404 when it refuses), POST /stream, then the stream of
 * 128-byte-header packets, which it counts by type. Like a receiver, it asks the sender's timing
 * service (NTP on UDP 7010) for its clock once the stream is set up. Its audio port takes an
 * ANNOUNCE (with the same Digest challenge) and then counts the PCM that arrives. The audio port
 * is 47000, where the app sends the sound of a session it found by probing, when that port is
 * free; else any free port.
 *
 * Run alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=receiver.StandInReceiver
 * -Dexec.args="NAME [PASSWORD]" (it advertises on loopback unless -Dreceiver.address names another).
 */
public class StandInReceiver implements Closeable {
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_CODEC = 1;
    public static final int TYPE_HEARTBEAT = 2;

    /** The key the app decrypts assist texts with. */
    private static final byte[] ASSIST_KEY = "AES_KEY_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

    public final String name;
    /** The code this receiver shows for a sender to type. */
    public final String code = String.format(Locale.US, "%06d", new java.util.Random().nextInt(1000000));
    public final String deviceId;
    private final InetAddress address;
    private final String password;
    private final boolean refusing;
    private final String realm = "stand-in";
    private final String nonce = UUID.randomUUID().toString().replace("-", "");
    private final ServerSocket mirrorServer;
    private final ServerSocket raopServer;
    private final JmDNS jmdns;
    private final Map<Integer, AtomicInteger> packets = new HashMap<>();
    private final AtomicInteger handshakes = new AtomicInteger();
    private final AtomicInteger closedStreams = new AtomicInteger();
    private final AtomicInteger clockReplies = new AtomicInteger();
    private final AtomicInteger probes = new AtomicInteger();
    private final java.util.Set<Socket> connections = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private final AtomicInteger audioStreams = new AtomicInteger();
    private final AtomicInteger closedAudio = new AtomicInteger();
    private final java.util.concurrent.atomic.AtomicLong audioBytes = new java.util.concurrent.atomic.AtomicLong();
    private volatile boolean closed;

    public StandInReceiver(String name, InetAddress address, String password, boolean refusing) throws IOException {
        this.name = name;
        this.address = address;
        this.password = password;
        this.refusing = refusing;
        String hex = String.format(Locale.US, "%012X", Math.abs(UUID.randomUUID().getMostSignificantBits()) & 0xFFFFFFFFFFFFL);
        this.deviceId = String.join(":", hex.split("(?<=\\G..)"));
        mirrorServer = new ServerSocket(0, 8, address);
        raopServer = audioServer(address);
        thread("mirror-accept", () -> accept(mirrorServer, "mirror", this::serveMirror));
        thread("raop-accept", () -> accept(raopServer, "raop", this::serveAudio));
        jmdns = JmDNS.create(address, name.replace(' ', '-'));
        Map<String, String> airplay = new LinkedHashMap<>();
        airplay.put("deviceid", deviceId);
        airplay.put("features", "0x5A7FFFF7,0x1E");
        airplay.put("model", "StandIn1,1");
        airplay.put("pw", password != null ? "yes" : "no");
        jmdns.registerService(ServiceInfo.create("_airplay._tcp.local.", name, mirrorServer.getLocalPort(), 0, 0, airplay));
        Map<String, String> raop = new LinkedHashMap<>();
        raop.put("ch", "2");
        raop.put("sr", "44100");
        raop.put("ss", "16");
        raop.put("cn", "0,1");
        raop.put("et", "0");
        raop.put("md", "0,1,2");
        raop.put("tp", "UDP");
        raop.put("pw", password != null ? "true" : "false");
        jmdns.registerService(ServiceInfo.create("_raop._tcp.local.", deviceId.replace(":", "") + "@" + name,
                raopServer.getLocalPort(), 0, 0, raop));
    }

    public int mirrorPort() {
        return mirrorServer.getLocalPort();
    }

    public int raopPort() {
        return raopServer.getLocalPort();
    }

    /** How many packets of a type (TYPE_VIDEO, TYPE_CODEC, TYPE_HEARTBEAT) arrived. */
    public int packets(int type) {
        AtomicInteger n = packets.get(type);
        return n == null ? 0 : n.get();
    }

    /** How many connections completed GET /stream.xml and POST /stream. */
    public int handshakes() {
        return handshakes.get();
    }

    /** How many stream connections the sender has closed. */
    public int closedStreams() {
        return closedStreams.get();
    }

    private static void thread(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    private static ServerSocket audioServer(InetAddress address) throws IOException {
        try {
            return new ServerSocket(47000, 8, address);
        } catch (BindException e) {
            return new ServerSocket(0, 8, address);
        }
    }

    private void accept(ServerSocket server, String name, Consumer<Socket> serve) {
        while (!closed) {
            try {
                final Socket socket = server.accept();
                connections.add(socket);
                thread(name, () -> serve.accept(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * The audio connection: an ANNOUNCE (answered with a Digest challenge when there is a
     * password), then PCM until the sender closes.
     */
    private void serveAudio(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            Request request = Request.read(in);
            if (request == null) {
                return;
            }
            OutputStream out = s.getOutputStream();
            if (password != null && !authorized(request)) {
                out.write(("RTSP/1.0 401 Unauthorized\r\nWWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\""
                        + nonce + "\"\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("RTSP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            audioStreams.incrementAndGet();
            byte[] buffer = new byte[4096];
            // The PCM is only counted, never played as a real receiver would play it. The loop
            // ends when read gives -1 after the sender closes.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                audioBytes.addAndGet(n);
            }
            closedAudio.incrementAndGet();
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** How many audio connections were accepted. */
    public int audioStreams() {
        return audioStreams.get();
    }

    /** How many bytes of PCM arrived. */
    public long audioBytes() {
        return audioBytes.get();
    }

    /** How many audio connections the sender has closed. */
    public int closedAudio() {
        return closedAudio.get();
    }

    private void serveMirror(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                Request request = Request.read(in);
                if (request == null) {
                    return;
                }
                if ("GET".equals(request.method) && "/stream.xml".equals(request.path)) {
                    if (refusing) {
                        reply(out, "404 Not Found", null, null);
                    } else if (password != null && !authorized(request)) {
                        reply(out, "401 Unauthorized",
                                "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\"\r\n", null);
                    } else {
                        reply(out, "200 OK", "Content-Type: text/x-apple-plist+xml\r\n", streamXml());
                    }
                } else if ("POST".equals(request.method) && "/stream".equals(request.path)) {
                    handshakes.incrementAndGet();
                    final InetAddress sender = s.getInetAddress();
                    thread("ntp", () -> queryClock(sender));
                    readPackets(in);
                    closedStreams.incrementAndGet();
                    return;
                } else if ("POST".equals(request.method) && request.path.startsWith("/probe")) {
                    probes.incrementAndGet();
                    reply(out, "200 OK", "Content-Type: text/json\r\n", probeReply());
                } else {
                    reply(out, "404 Not Found", null, null);
                }
            }
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** What a probe learns of this receiver: its screen and sound services, id and name. */
    private String probeReply() {
        return "{\"bj_airplay\":[{\"port\":" + mirrorPort() + "},{\"pw\":" + (password != null ? 1 : 0)
                + "},{\"features\":\"0x5A7FFFF7\"}],\"bj_raop\":[{\"port\":" + raopPort() + "}],"
                + "\"device_id\":\"" + deviceId + "\",\"name\":\"" + name + "\"}";
    }

    /** How many probes reached this receiver. */
    public int probes() {
        return probes.get();
    }

    /**
     * The text this receiver shows, as a QR code, for a sender to find it: its name, code, port
     * and address, encrypted for the app (AES/ECB over the zero-padded JSON, Base64).
     */
    public String assistText() {
        return assistText(address.getHostAddress());
    }

    /** The assist text naming ip as the receiver's address, as seen from another network. */
    public String assistText(String ip) {
        String json = "{\"name\":\"" + name + "\",\"code\":\"" + code + "\",\"port\":" + mirrorPort()
                + ",\"wbssession\":\"\",\"interfaces\":[{\"ip\":\"" + ip + "\",\"mac\":\""
                + deviceId + "\"}]}";
        try {
            byte[] key = java.util.Arrays.copyOf(ASSIST_KEY, (ASSIST_KEY.length + 15) / 16 * 16);
            byte[] data = json.getBytes(StandardCharsets.UTF_8);
            data = java.util.Arrays.copyOf(data, (data.length + 15) / 16 * 16);
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"));
            return java.util.Base64.getEncoder().encodeToString(cipher.doFinal(data));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private void readPackets(DataInputStream in) throws IOException {
        byte[] header = new byte[128];
        try {
            while (true) {
                in.readFully(header);
                int length = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16 | (header[3] & 0xff) << 24;
                int type = (header[4] & 0xff) | (header[5] & 0xff) << 8;
                byte[] payload = new byte[length];
                // The payload is read and dropped. A real receiver decodes and shows the video,
                // but this one only counts packets by type, so a wrong payload goes unnoticed as
                // long as its length field is right.
                in.readFully(payload);
                packets.computeIfAbsent(type, k -> new AtomicInteger()).incrementAndGet();
            }
        } catch (EOFException e) {
            // the sender closed the stream
        }
    }

    /** Asks the sender's timing service for its clock, as a receiver does to pace the stream. */
    private void queryClock(InetAddress sender) {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(Duration.ofSeconds(3));
        try {
            TimeInfo info = client.getTime(sender, 7010);
            if (info.getMessage().getStratum() == 1 && info.getMessage().getMode() == 4) {
                clockReplies.incrementAndGet();
            }
        } catch (IOException e) {
            // no clock answer
        } finally {
            client.close();
        }
    }

    /** How many answers the sender's timing service gave. */
    public int clockReplies() {
        return clockReplies.get();
    }

    /** Whether the request answers the Digest challenge for its own method and uri. */
    private boolean authorized(Request request) {
        String authorization = request.headers.get("authorization");
        if (authorization == null) {
            return false;
        }
        String ha1 = md5("AirPlay:" + realm + ":" + password);
        String ha2 = md5(request.method + ":" + request.path);
        return authorization.contains("response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"");
    }

    private static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String streamXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
                + "<plist version=\"1.0\"><dict>"
                + "<key>width</key><integer>1920</integer>"
                + "<key>height</key><integer>1080</integer>"
                + "<key>version</key><string>150.33</string>"
                + "<key>refreshRate</key><real>0.016666666666666666</real>"
                + "<key>overscanned</key><false/>"
                + "</dict></plist>\n";
    }

    /** Sends a status line, extra headers and an optional body in one write. */
    static void reply(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\n" + (headers == null ? "" : headers)
                + "Content-Length: " + content.length + "\r\n\r\n";
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.getBytes(StandardCharsets.US_ASCII));
        all.write(content);
        out.write(all.toByteArray());
        out.flush();
    }

    /** An HTTP request: its line, headers (lower-case names) and body. */
    static final class Request {
        String method;
        String path;
        final Map<String, String> headers = new HashMap<>();
        byte[] body;

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null) {
                return null;
            }
            Request r = new Request();
            String[] parts = line.split(" ");
            r.method = parts[0];
            r.path = parts.length > 1 ? parts[1] : "";
            for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    r.headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
                }
            }
            int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
            r.body = new byte[length];
            new DataInputStream(in).readFully(r.body);
            return r;
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != -1) {
                if (c == '\n') {
                    int end = sb.length();
                    return end > 0 && sb.charAt(end - 1) == '\r' ? sb.substring(0, end - 1) : sb.toString();
                }
                sb.append((char) c);
            }
            return sb.length() == 0 ? null : sb.toString();
        }
    }

    @Override
    public void close() throws IOException {
        closed = true;
        jmdns.unregisterAllServices();
        jmdns.close();
        mirrorServer.close();
        raopServer.close();
        for (Socket socket : connections) {
            socket.close();
        }
    }

    public static void main(String[] args) throws Exception {
        String configured = System.getProperty("receiver.address");
        InetAddress address = configured != null ? InetAddress.getByName(configured) : InetAddress.getLoopbackAddress();
        StandInReceiver receiver = new StandInReceiver(args.length > 0 ? args[0] : "Stand-in Receiver", address,
                args.length > 1 ? args[1] : null, Boolean.getBoolean("receiver.refusing"));
        System.out.println("Receiver " + receiver.name + " (" + receiver.deviceId + ") on " + address.getHostAddress()
                + " port " + receiver.mirrorPort() + ", audio port " + receiver.raopPort());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                receiver.close();
            } catch (IOException e) {
                // exiting anyway
            }
        }));
        Thread.currentThread().join();
    }
}
