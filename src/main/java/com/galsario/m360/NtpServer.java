/*
 * Runs a minimal NTP responder on its own thread. It binds UDP port 7010, waits for requests and
 * answers each one with a server-mode packet. The receive and transmit times in that packet come
 * from SystemClock.uptimeMillis, the time since boot, rather than the wall clock. The started
 * flag, together with wait and notifyAll, lets another thread block in awaitStarted until run has
 * begun. close interrupts the thread so the receive loop ends at its next check.
 */
package com.galsario.m360;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NtpServer extends Thread {

    private boolean started;

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    public NtpServer() {
    }

    /**
     * Waits at most once. If the waiting thread is interrupted or woken before run sets the flag,
     * it returns the current value, which may still be false.
     */
    synchronized boolean awaitStarted() {
        if (started != true) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return started;
    }

    synchronized void close() {
        interrupt();
        notifyAll();
    }

    @Override
    public void run() {

        log.info("+");

        synchronized (this) {
            started = true;
            notifyAll();
        }

        // The socket is closed on every way out, so port 7010 is freed after a failure too.
        try (DatagramSocket socket = new DatagramSocket(null)) {
            socket.setTrafficClass(0x10); // IPTOS_LOWDELAY
            socket.setSoTimeout(3000);
            // Address reuse is enabled before bind so that a quick restart can rebind port 7010.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(7010));

            NtpV3Packet ntpPacket = new NtpV3Impl();
            NtpV3Impl ntpReplyPacket = new NtpV3Impl();

            ntpReplyPacket.setMode(4);
            ntpReplyPacket.setVersion(4);
            ntpReplyPacket.setStratum(1);
            ntpReplyPacket.setPoll(2);
            ntpReplyPacket.setReferenceId(ByteBuffer.wrap("AIRP".getBytes()).getInt());
            ntpReplyPacket.setPrecision(232); // 0xE8

            DatagramPacket packet = ntpPacket.getDatagramPacket();
            DatagramPacket reply = ntpReplyPacket.getDatagramPacket();

            Timestamp rttStamp = new Timestamp();
            Timestamp txpStamp = new Timestamp();

            // The 3000 ms receive timeout brings the loop back here at least every three seconds
            // to recheck the interrupt flag set by close.
            while (!isInterrupted()) {
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                reply.setPort(packet.getPort());
                reply.setAddress(packet.getAddress());

                rttStamp.setTotalMillis(SystemClock.uptimeMillis());

                ntpReplyPacket.setReceiveTimeStamp(new TimeStamp(rttStamp.getPacked()));
                // Copying the client's transmit time into the originate field lets the client
                // match the reply to its request and measure the round trip.
                ntpReplyPacket.setOriginateTimeStamp(ntpPacket.getTransmitTimeStamp());   // originator

                txpStamp.setTotalMillis(SystemClock.uptimeMillis());

                ntpReplyPacket.setTransmitTime(new TimeStamp(txpStamp.getPacked()));   // transmit

                socket.send(reply);
            }
            socket.close();
        } catch (SocketException e) {
            log.error("Failed to create UDP socket", e);
        } catch (IOException e) {
            log.error("Failed to serve NTP", e);
        }
        log.info("-");
    }

    @Override
    public void start() {
        started = false;
        super.start();
    }
}
