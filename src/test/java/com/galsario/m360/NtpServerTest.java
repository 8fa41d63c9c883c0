/*
 * Starts NtpServer and sends it a client-mode NTP request over loopback to port 7010 from an
 * ephemeral UDP socket. It then checks the reply's mode, stratum, reference id and echoed
 * originate timestamp. The server is closed in finally so its socket is released even when an
 * assertion fails.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NtpServerTest {

    @Test
    public void answersReceiverClockRequest() throws Exception {
        NtpServer server = new NtpServer();
        server.start();
        server.awaitStarted();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            NtpV3Impl request = new NtpV3Impl();
            // Mode 3 is the NTP client mode; a server reply carries mode 4, as asserted below.
            request.setMode(3);
            request.setVersion(4);
            // Any distinctive value works: the reply's originate timestamp must equal this
            // transmit time, checked at the end.
            TimeStamp sent = new TimeStamp(0x1234567890abcdefL);
            request.setTransmitTime(sent);
            NtpV3Impl reply = new NtpV3Impl();
            // At most 20 sends with a 5000 ms receive timeout each; the packet is taken from
            // request afresh every time.
            for (int i = 0; i < 20; i++) {   // the server opens its socket just after it reports started
                DatagramPacket out = request.getDatagramPacket();
                out.setAddress(InetAddress.getLoopbackAddress());
                out.setPort(7010);
                socket.send(out);
                try {
                    socket.receive(reply.getDatagramPacket());
                    break;
                } catch (java.net.SocketTimeoutException e) {
                    // try again
                }
            }
            assertEquals(4, reply.getMode());
            assertEquals(1, reply.getStratum());
            // The reference id's four bytes, big-endian, read as text.
            assertEquals("AIRP", new String(java.nio.ByteBuffer.allocate(4).putInt(reply.getReferenceId()).array()));
            assertEquals(sent.ntpValue(), reply.getOriginateTimeStamp().ntpValue());
        } finally {
            server.close();
        }
    }
}
