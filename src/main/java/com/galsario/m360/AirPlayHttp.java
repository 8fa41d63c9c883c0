/*
 * Builds and sends the two HTTP requests of a mirroring handshake over a RelaySocket: a GET of
 * /stream.xml that may carry an HTTP Digest Authorization header, and a POST of /stream whose body
 * is a binary property list. AuthGetRequest keeps the realm and nonce from the last Digest
 * challenge it parsed. A caller sends one GET, passes those fields to digestResponse and
 * authorizationHeader, and sends a second GET on the same instance. PlistPostRequest caches its
 * dictionary, so later builds on the same instance only refresh the device and session IDs.
 */
package com.galsario.m360;

import android.text.TextUtils;

import com.dd.plist.BinaryPropertyListWriter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no state of its own; the two request builders are static nested classes.
 */
public class AirPlayHttp {

    /**
     * One instance should serve a whole handshake: sendGet writes realm, nonce and connection, and
     * the caller reads them afterwards.
     */
    public static class AuthGetRequest {
        private static final Logger logger = LoggerFactory.getLogger("ST-M360");

        private static final String METHOD_GET = "GET";
        private static final String PATH_STREAM_XML = "/stream.xml";
        /**
         * Reader of the most recent sendGet response; null until a sendGet call has sent its
         * request.
         */
        private HttpResponseReader connection;
        /**
         * Both start empty and keep their last parsed value when a later response carries no
         * Digest challenge.
         */
        String realm = "";
        String nonce = "";

        /**
         * Computes a Digest response without qop: HA1 = MD5(username:realm:password), HA2 =
         * MD5(GET:/stream.xml), result = MD5(HA1:nonce:HA2), each hashed as lowercase hex text.
         * Method and URI are fixed, so the value only fits a GET of /stream.xml. Strings become
         * bytes in the platform default charset.
         */
        public static String digestResponse(String username, String password, String realm, String nonce) {
            try {
                final MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(username.getBytes());
                digest.update(":".getBytes());
                digest.update(realm.getBytes());
                digest.update(":".getBytes());
                digest.update(password.getBytes());
                final String ha1 = toHex(digest.digest());

                digest.reset();
                digest.update(METHOD_GET.getBytes());
                digest.update(":".getBytes());
                digest.update(PATH_STREAM_XML.getBytes());
                final String ha2 = toHex(digest.digest());

                digest.reset();
                digest.update(ha1.getBytes());
                digest.update(":".getBytes());
                digest.update(nonce.getBytes());
                digest.update(":".getBytes());
                digest.update(ha2.getBytes());
                return toHex(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                logger.error("Failed to generate authorization response", e);
            }
            // Reached only when MD5 is unavailable; authorizationHeader turns this empty result
            // into null.
            return "";
        }

        /**
         * Returns null for a null or empty response, so a failed digest produces no header and
         * sendGet then omits the Authorization line; the other values go inside the quotes
         * unescaped.
         */
        public static String authorizationHeader(String username, String realm, String nonce, String response) {
            if (TextUtils.isEmpty(response)) {
                return null;
            }
            return String.format(Locale.US, "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", uri=\"%s\", response=\"%s\"",
                    username, realm, nonce, PATH_STREAM_XML, response);
        }

        /**
         * Each byte becomes two lowercase hex digits; %x prints a negative byte as its unsigned
         * value, so -1 becomes "ff" and a 16-byte MD5 gives 32 characters.
         */
        private static String toHex(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
                sb.append(String.format(Locale.US, "%02x", b));
            return sb.toString();
        }

        /**
         * Sends the GET, reads the status line and headers, captures realm and nonce from a Digest
         * challenge, reads a body when Content-Length is positive, then closes the reader. Any
         * exception is logged and yields a null return, which the caller treats as a failed
         * request.
         */
        public HttpResponseReader.HttpResponse sendGet(RelaySocket conn, String userAgent, String deviceId, String clientName, String authorization) {
            final StringBuilder request = new StringBuilder();
            HttpResponseReader.HttpResponse response = null;

            request.append(String.format("%s %s %s\r\n", METHOD_GET, PATH_STREAM_XML, "HTTP/1.1"));
            request.append(String.format(Locale.US, "User-Agent: %s\r\n", userAgent));
            request.append(String.format(Locale.US, "X-Apple-Device-ID: 0x%s\r\n", deviceId));
            request.append(String.format(Locale.US, "X-Apple-Client-Name: %s\r\n", clientName));
            request.append("X-Apple-ProtocolVersion: 1\r\n");
            // The Authorization line is added only for a non-empty value, so the first,
            // unauthenticated attempt sends none.
            request.append(!TextUtils.isEmpty(authorization) ? String.format(Locale.US, "Authorization: %s\r\n", authorization) : "");
            request.append("rmodel: PC1,1\r\n");
            request.append("Content-Length: 0\r\n");
            request.append("\r\n");

            try {
                conn.send(request.toString());
                connection = new HttpResponseReader();
                connection.setReader(conn.getReader());
                // Relay and direct connections read the status line through different reader
                // calls.
                if (conn.isRelayMode()) {
                    connection.parseStatusLine(6);
                } else {
                    connection.readStatusLine();
                }

                List<String> headers = connection.getHeaders();
                // The body is read only inside this branch, that is, when at least one header came
                // back.
                if (headers != null && !headers.isEmpty()) {
                    for (String header : headers) {
                        if (header.startsWith("WWW-Authenticate")) {
                            int index = header.indexOf("Digest");
                            if (index != -1) {
                                // Skips past "Digest" and splits the remaining parameters on
                                // commas into key=value entries.
                                String entries = header.substring(index + 6);
                                for (String entry : entries.split(",")) {
                                    if (entry.contains("realm="))
                                        realm = entry.substring(entry.indexOf("realm=") + 7, entry.lastIndexOf('"'));
                                    if (entry.contains("nonce=")) {
                                        // Same slicing as realm: nonce= plus the quote is 7
                                        // characters.
                                        nonce = entry.substring(entry.indexOf("nonce=") + 7, entry.lastIndexOf('"'));
                                    }
                                }
                            }
                        }
                    }
                    final Integer contentLength = connection.getContentLength();
                    if (contentLength != null && contentLength > 0) {
                        connection.readBody(contentLength);
                    }
                }
                connection.closeReader();
                response = connection.getResponse();
            } catch (Exception e) {
                logger.warn("Failed to parse response - {}", e.getMessage());
            }
            return response;
        }

        /**
         * Gives the reader of the last GET; MirrorStream reads the display plist body from it.
         */
        public HttpResponseReader getConnection() {
            return connection;
        }
    }

    /**
     * The body is kept in a field because the header needs its byte count before the body is
     * written.
     */
    public static class PlistPostRequest {
        private static final Logger logger = LoggerFactory.getLogger("ST-M360");
        private NSDictionary sessionPlist;
        private byte[] body;

        /**
         * The first 8 characters of a random UUID string are always hex digits, so parsing them in
         * base 16 gives a value from 0 to 4294967295 (ffffffff), which fits in a long. The catch
         * falls back to 0.
         */
        private static long generateSessionId() {
            try {
                return Long.parseLong(UUID.randomUUID().toString().substring(0, 8), 16);
            } catch (Exception e) {
                logger.warn("Failed to generate sessionId\n", e);
            }
            return 0;
        }

        /**
         * Serializes the body first because Content-Length needs its length, sends the header
         * text, then writes and flushes the raw plist bytes on the socket stream. Always returns
         * null, since the reply is not read here, and write failures propagate as IOException.
         */
        public HttpResponseReader.HttpResponse sendPost(RelaySocket conn, String userAgent, String deviceId, String clientName) throws IOException {
            final StringBuilder request = new StringBuilder();
            String uri = "/stream";
            request.append(String.format("%s %s %s\r\n", "POST", uri, "HTTP/1.1"));

            request.append(String.format(Locale.US, "User-Agent: %s\r\n", userAgent));
            request.append(String.format(Locale.US, "X-Apple-Device-ID: 0x%s\r\n", deviceId));
            request.append(String.format(Locale.US, "X-Apple-Client-Name: %s\r\n", clientName));
            request.append("X-Apple-ProtocolVersion: 1\r\n");
            request.append("Content-Type: application/x-apple-binary-plist\r\n");

            buildPlistBody(deviceId);
            request.append(String.format(Locale.US, "Content-Length: %d\r\n", body.length));
            request.append("\r\n");

            conn.send(request.toString());
            conn.getOutputStream().write(body);
            conn.getOutputStream().flush();
            return null;
        }

        /**
         * The first call on an instance builds the full dictionary; later calls keep latencyMs,
         * version and both arrays and replace only deviceID and sessionID, the latter with a fresh
         * value. In both cases body is re-serialized as a binary plist.
         */
        public void buildPlistBody(String deviceId) throws IOException {
            if (sessionPlist == null) {
                // Each NSArray is sized up front, so indexes must stay below the given size: 8
                // here and 7 for timestampInfo.
                NSArray fpsInfo = new NSArray(8);
                fpsInfo.setValue(0, "SubS");
                fpsInfo.setValue(1, "B4En");
                fpsInfo.setValue(2, "EnDp");
                fpsInfo.setValue(3, "IdEn");
                fpsInfo.setValue(4, "IdDp");
                fpsInfo.setValue(5, "EQDp");
                fpsInfo.setValue(6, "QueF");
                fpsInfo.setValue(7, "Sent");

                NSArray timestampInfo = new NSArray(7);
                timestampInfo.setValue(0, "SubSu");
                timestampInfo.setValue(1, "BePxT");
                timestampInfo.setValue(2, "AfPxt");
                timestampInfo.setValue(3, "BefEn");
                timestampInfo.setValue(4, "EmEnc");
                timestampInfo.setValue(5, "QueFr");
                timestampInfo.setValue(6, "SndFr");

                sessionPlist = new NSDictionary();
                sessionPlist.put("deviceID", deviceId);
                sessionPlist.put("latencyMs", 50);
                sessionPlist.put("sessionID", generateSessionId());
                sessionPlist.put("version", "150.33");
                sessionPlist.put("fpsInfo", fpsInfo);
                sessionPlist.put("timestampInfo", timestampInfo);
            } else {
                sessionPlist.put("deviceID", deviceId);
                sessionPlist.put("sessionID", generateSessionId());
            }

            body = BinaryPropertyListWriter.writeToArray(sessionPlist);
        }
    }
}
