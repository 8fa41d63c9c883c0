package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's backend, which cannot be had here: a small HTTP server on loopback
 * that does the work of the two calls the app makes. POST device registers the sender;
 * GET service/&lt;code&gt; answers with the session of the receiver that registered that code (its
 * assist text as the description, and the relay when one is given), or result 40416 for a code
 * it does not hold. Point the app at it with -Dm360.backend.url=http://127.0.0.1:&lt;port&gt;.
 */
public class StandInBackend implements Closeable {
    private static final String BASE = "/api/fulong/v3/";
    private final HttpServer server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private volatile String relay;

    public StandInBackend(InetAddress address) throws IOException {
        server = HttpServer.create(new InetSocketAddress(address, 0), 8);
        server.createContext(BASE, this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** A receiver registers the code it shows, with the assist text that describes it. */
    public void register(String code, String name, String assistText) {
        sessions.put(code, "{\"category\":6,\"kind\":1,\"status\":true,\"token\":\"" + code + "\","
                + "\"device\":{\"name\":\"" + name + "\",\"version\":\"1\",\"dev_uuid\":\"" + code + "\"%s},"
                + "\"info\":{\"credential\":\"\",\"desc\":\"" + assistText + "\",\"duration\":0,\"host_name\":\""
                + name + "\",\"name\":\"" + name + "\",\"start_time\":\"\"}}");
    }

    /** Names a relay in every session from now on. */
    public void setRelay(String host, int port, String key) {
        relay = ",\"relay_interface\":{\"fqdn\":\"\",\"ip_addr\":\"" + host + "\",\"port\":" + port
                + ",\"relay_key_smx\":\"" + key + "\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(BASE.length());
        exchange.getRequestBody().readAllBytes();
        String body;
        if ("POST".equals(exchange.getRequestMethod()) && "device".equals(path)) {
            body = envelope(20200, "{}");
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("service/")) {
            String session = sessions.get(path.substring("service/".length()));
            body = session == null ? envelope(40416, "{}")
                    : envelope(20200, String.format(session, relay == null ? "" : relay));
        } else {
            body = envelope(40400, "{}");
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String envelope(int result, String data) {
        return "{\"result\":" + result + ",\"messages\":[],\"commands\":{},\"data\":" + data + "}";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
