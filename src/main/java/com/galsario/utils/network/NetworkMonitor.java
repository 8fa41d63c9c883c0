/*
 * Keeps the current list of network addresses and a set of listeners; a subclass decides how the
 * network is watched through startMonitoring() and stopMonitoring(). The subclass reports
 * addresses through addAddress(), addAddresses() or setAddresses(), and each call that changes the
 * list passes the list itself to every listener. A newly added listener is called at once with the
 * current list.
 */
package com.galsario.utils.network;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

abstract public class NetworkMonitor {

    /**
     * Compares two lists by InetAddress only, ignoring the other fields: the sizes must match and
     * each entry of either list must have an equal address in the other. Duplicates are not
     * counted, so [a, a, b] and [a, b, b] compare equal.
     */
    public static boolean sameAddresses(List<NetworkAddress>conn1, List<NetworkAddress>conn2) {
        if (conn1.size() != conn2.size()) {
            return false;
        }
        for (NetworkAddress na : conn1) {
            if (!na.isIn(conn2))
                return false;
        }
        for (NetworkAddress na : conn2) {
            if (!na.isIn(conn1))
                return false;
        }
        return true;
    }

    private final List<NetworkAddress> addresses = new ArrayList<>();

    /**
     * Returns the live list rather than a copy, so callers see later changes.
     */
    public List<NetworkAddress> getAddresses() {
        return addresses;
    }

    public final static String UNKNOWN_TYPE = "UNKNOWN";
    public final static String EMPTY_NAME   = "";

    public final static String TYPE_WIFI    = "WIFI";

    abstract public void startMonitoring();
    abstract public void stopMonitoring();

    public static class NetworkAddress {
        public NetworkAddress (
                              InetAddress hostAddress,
                              byte[] hardwareAddress,
                              String name,
                              String   label) {
            this.address         = hostAddress;
            this.hardwareAddress = hardwareAddress;
            this.name            = name;
            this.label           = label;
        }

        @Nullable
        public String label;

        public String name;
        public byte[] hardwareAddress;
        public InetAddress address;

        private boolean matches(NetworkAddress na) {
            if (na == null) {
                return false;
            }

            return address.equals(na.address);
        }

        /**
         * True when some entry of naList has an address equal to this one's; an empty list gives
         * false.
         */
        public boolean isIn(List<NetworkAddress> naList) {
            if (naList.isEmpty()) {
                return false;
            }
            for (NetworkAddress na : naList) {
                if (na.matches(this))
                    return true;
            }
            return false;
        }
    }

    /**
     * Copies the listeners under the lock and calls them outside it, last registered first, so a
     * listener may add or remove listeners during the callback.
     */
    private void notifyListeners() {
        final Object[] listenerTmp;
        synchronized (listeners) {
            listenerTmp = listeners.toArray();
        }
        for (int i = listenerTmp.length-1; i>=0; i--) {
            ((NetworkListener)listenerTmp[i]).onNetworkChanged(addresses);
        }
    }

    private final Vector<NetworkListener> listeners = new Vector<>();

    public void addListener(NetworkListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
        // Called even when the listener was already registered, and outside the lock.
        listener.onNetworkChanged(addresses);
    }

    public void removeListener(NetworkListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected void addAddresses(List<NetworkAddress> naList) {
        boolean changed = false;
        for(NetworkAddress na: naList) {
            // contains() uses NetworkAddress.equals, which this class does not override, so only
            // the same instance counts as present. One notification covers the whole batch.
            if (!addresses.contains(na)) {
                changed = true;
                addresses.add(na);
            }
        }
        if (changed) {
            notifyListeners();
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected void addAddress(NetworkAddress na) {
        if (!addresses.contains(na)) {
            addresses.add(na);
            notifyListeners();
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PROTECTED)
    protected void setAddresses(List<NetworkAddress> naList) {
        // Replaces the list only when sameAddresses finds the addresses differ, so a refresh with
        // equal addresses sends no notification.
        if (!sameAddresses(addresses, naList)) {
            addresses.clear();
            addresses.addAll(naList);
            notifyListeners();
        }
    }

}
