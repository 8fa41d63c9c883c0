/*
 * A NetworkMonitor built on the CONNECTIVITY_ACTION broadcast. startMonitoring registers the
 * receiver and posts a first scan to the main handler. Each broadcast or posted scan calls update,
 * which collects the interface addresses and passes them to setAddresses only while registered.
 * stopMonitoring unregisters and removes posted scans, so no scan runs after it.
 */
package com.galsario.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows connectivity through the CONNECTIVITY_ACTION broadcast and reports the addresses of the
 * interfaces that are up, loopback left out, on the main thread.
 */
public class LegacyNetworkMonitor extends NetworkMonitor {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");
    private final Context context;
    /**
     * A main-looper handler, so the first scan runs on the main thread like the broadcast
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards start and stop, so repeated calls neither register twice nor unregister a receiver
     * that was never registered, which would throw.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            update();
        }
    };

    public LegacyNetworkMonitor(Context context) {
        this.context = context;
    }

    @Override
    public void startMonitoring() {
        if (!registered) {
            registered = true;
            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // The broadcast is sticky on a device; the first scan does not wait for it.
            handler.post(this::update);
        }
    }

    @Override
    public void stopMonitoring() {
        if (registered) {
            registered = false;
            context.unregisterReceiver(receiver);
            // Drops a first scan that was posted but has not run yet.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void update() {
        // A broadcast or posted scan that arrives after stop is ignored.
        if (registered) {
            setAddresses(collect());
        }
    }

    public List<NetworkAddress> collect() {
        final List<NetworkAddress> result = new ArrayList<>();
        String type = UNKNOWN_TYPE;
        String label = EMPTY_NAME;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm != null ? cm.getActiveNetworkInfo() : null;
        // An active network that is not connected yields an empty list. With no active network at
        // all, interfaces are still scanned and keep the unknown type.
        if (active != null && !active.isConnected()) {
            return result;
        }
        // Only Wi-Fi sets a type and label; other connections keep UNKNOWN_TYPE and EMPTY_NAME.
        if (active != null && active.getType() == ConnectivityManager.TYPE_WIFI) {
            type = TYPE_WIFI;
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi != null ? wifi.getConnectionInfo() : null;
            // The SSID is kept as the system returns it. The placeholder for an unknown SSID
            // leaves EMPTY_NAME as the label.
            if (info != null && info.getSSID() != null && !WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
                label = info.getSSID();
            }
        }
        try {
            // Every address of every interface that is up and not loopback is reported, IPv4 and
            // IPv6 alike. All of them carry the active network's type and label.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // getHardwareAddress can return null for interfaces without one, and the value
                    // is passed on as is.
                    result.add(new NetworkAddress(address, nif.getHardwareAddress(), type, label));
                }
            }
        } catch (SocketException e) {
            // On failure, the addresses gathered so far are still returned.
            logger.warn("Failed to list network interfaces - {}", e.getMessage());
        }
        return result;
    }
}
