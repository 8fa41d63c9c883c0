/*
 * Keeps MainFragment in step with the network: it shows the first usable IPv4 address and its
 * label in the header, clears the device list when no network is left, and restarts discovery when
 * the address changes while the server is started. lastAddress carries the previous address from
 * one call to the next, and the fields it reads and drives on MainFragment are package-visible for
 * this.
 */
package com.galsario.m360;

import android.text.TextUtils;
import android.view.View;

import com.galsario.m360.service.ServiceTypes;
import com.galsario.utils.network.NetworkListener;
import com.galsario.utils.network.NetworkMonitor;

import java.net.Inet6Address;
import java.util.List;
import java.util.Locale;

class NetworkChangeListener implements NetworkListener {
    /**
     * Null at first and after losing the network, so the next call with addresses counts as a
     * change.
     */
    private String lastAddress;
    final MainFragment mainFragment;

    NetworkChangeListener(MainFragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    @Override
    public void onNetworkChanged(List<NetworkMonitor.NetworkAddress> addresses) {
        mainFragment.log.debug("Network connectivity changed, updating UI");

        if (addresses == null || addresses.isEmpty()) {
            mainFragment.log.debug("No active network");
            mainFragment.deviceAdapter.clear();
            lastAddress = null;
            return;
        }

        String address = null;
        String label = null;
        for (NetworkMonitor.NetworkAddress info : addresses) {
            // Skips null entries, unnamed interfaces and IPv6 addresses and takes the first one
            // left; if none is left, address stays null and the address line is hidden.
            if (info == null
                    || info.name == null
                    || info.address == null
                    || info.address instanceof Inet6Address) {
                continue;
            }

            address = info.address.getHostAddress();
            label = info.label;
            break;
        }

        final String finalInterface = label;
        final String finalAddress = address;
        if (mainFragment.getActivity() != null) {
            // With a label, quotes are stripped and spaces trimmed, so a label "Lab" is shown in
            // parentheses after the address as (Lab).
            final String text = TextUtils.isEmpty(finalInterface) ? finalAddress : String.format(Locale.US, "%s (%s)", finalAddress, finalInterface.replace("\"", "").trim());
            mainFragment.getActivity().runOnUiThread(() -> {
                if (mainFragment.binding != null) {
                    mainFragment.binding.addressText.setText(text);
                    mainFragment.binding.addressContainer
                            .setVisibility(TextUtils.isEmpty(finalAddress) ? View.GONE : View.VISIBLE);
                }
            });
        }

        // Reset discovery if network interface changed
        if ((lastAddress == null) || (address != null && !lastAddress.equals(address))) {
            lastAddress = address;

            if (mainFragment.deviceAdapter.getCount() > 0) {
                mainFragment.deviceAdapter.clear();
            }

            // Discovery restarts only if the last server state reported to MainFragment is
            // STARTED.
            if (ServiceTypes.ServiceState.STARTED == mainFragment.serverState) {
                mainFragment.log.info("new interface, reset discovery");
                mainFragment.session.stopDiscovery();
                mainFragment.session.startDiscovery();
            }
        }
    }
}
