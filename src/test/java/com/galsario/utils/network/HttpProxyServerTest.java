/*
 * Checks that HttpProxyServer can still be started after start fails on a port that is already
 * bound. Also checks that its local listener answers a request naming no target with 400.
 */
package com.galsario.utils.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class HttpProxyServerTest {

    @Test
    public void startsAgainAfterATakenPortAndRefusesARequestWithNoTarget() throws Exception {
        HttpProxyServer proxy = new HttpProxyServer();
        // This socket holds a free loopback port while start tries the same port, so start fails
        // and getProxy stays null.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy.start("127.0.0.1", taken.getLocalPort());
            assertNull(proxy.getProxy());
        }
        // startLocal picks its own port, which is positive once it listens.
        proxy.startLocal();
        assertTrue(proxy.getPort() > 0);
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), proxy.getPort())) {
            // The 5-second read timeout makes a proxy that never replies fail the test instead of
            // hanging it.
            client.setSoTimeout(5000);
            // A blank line before any request line names no host to connect to.
            client.getOutputStream().write("\r\n".getBytes(StandardCharsets.US_ASCII));
            BufferedReader reply = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
            assertEquals("HTTP/1.1 400 Bad Request", reply.readLine());
        } finally {
            // Stops the proxy whether or not the checks pass.
            proxy.stop();
        }
    }
}
