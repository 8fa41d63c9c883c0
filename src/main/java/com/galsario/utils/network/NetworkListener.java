/*
 * Contract through which a network monitor pushes its whole current address list after each
 * change.
 */
package com.galsario.utils.network;

import java.util.List;

/**
 * Told the current address list whenever a NetworkMonitor's addresses change.
 */
public interface NetworkListener {
    void onNetworkChanged(List<NetworkMonitor.NetworkAddress> addresses);
}
