/*
 * Drives the app end to end under Robolectric through a Host helper. The first launch must land on
 * the first-run pager, and accepting the terms must open the main screen. The bound service's
 * status callback must report the server started, and the address row and idle notification are
 * then checked. Both the Exit menu item and the close action stop the server. Server state is
 * tracked by appending every status callback to a list and reading its newest entry.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.galsario.m360.host.Host;
import com.galsario.m360.oobe.FirstOOBEActivity;
import com.galsario.m360.service.IM360Callback;
import com.galsario.m360.service.M360Service;
import com.galsario.m360.service.ServiceTypes.ServiceState;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Every reported state is appended, so the whole history stays available, while the assertions
     * read only the newest entry.
     */
    private final List<ServiceState> serverStates = new ArrayList<>();

    private final IM360Callback serverWatcher = new IM360Callback.Stub() {
        @Override
        public void notifyStatus(int status, int code) {
            // status is used as an ordinal into ServiceState, so a value outside its range throws
            // ArrayIndexOutOfBoundsException inside the callback. code is ignored.
            serverStates.add(ServiceState.values()[status]);
        }
    };

    private ServiceState lastServerState() {
        // Throws IndexOutOfBoundsException if no status has arrived yet, so it may only be called
        // once a report has been delivered.
        return serverStates.get(serverStates.size() - 1);
    }

    /**
     * Returns the first IPv4 address on the first interface that is up and not loopback, in
     * enumeration order. It returns null when none exists, for example on a machine with only
     * loopback.
     */
    private static String firstAddress() throws Exception {
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (nif.isUp() && !nif.isLoopback()) {
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        return a.getHostAddress();
                    }
                }
            }
        }
        return null;
    }

    @Test
    public void firstRunAcceptsTermsThenExitAndCloseStopTheServer() throws Exception {
        Host host = new Host();
        Activity oobe = host.launch();
        assertTrue(oobe instanceof FirstOOBEActivity);

        ((ViewPager2) oobe.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        // Host.settle returns an Activity, which the test compares with MainActivity, or null once
        // the app has finished, as the exit checks expect.
        host.settle();
        // The accept button is found through the activity, which works once the terms page at
        // index 2 has been shown and settled.
        oobe.findViewById(R.id.accept_button).performClick();
        Activity main = host.settle();
        assertTrue(main instanceof MainActivity);

        // The service is bound by calling onBind directly with the bind action, and asInterface
        // wraps the returned binder for calls in the same process.
        M360Service remote = M360Service.Stub.asInterface(host.service.onBind(new Intent(AppService.ACTION_BIND)));
        remote.registerStatusCallback(serverWatcher);
        // The callback is registered only after the main screen is up. This settle lets the
        // service's report reach the list before STARTED is checked.
        host.settle();
        assertEquals(ServiceState.STARTED, lastServerState());

        // The expected address comes from the test machine's real interfaces. With none, the
        // container must be hidden; otherwise the shown text only has to begin with the address,
        // so any suffix is allowed.
        String address = firstAddress();
        View container = main.findViewById(R.id.address_container);
        if (address == null) {
            assertEquals(View.GONE, container.getVisibility());
        } else {
            assertTrue(((TextView) main.findViewById(R.id.address_text)).getText().toString().startsWith(address));
        }
        // Robolectric's shadow records the last notification passed to startForeground, and its
        // small icon must be the idle drawable id that AppResources exposes.
        Notification idle = shadowOf(host.service).getLastForegroundNotification();
        assertNotNull(idle);
        assertEquals(AppResources.DrawableIds.ic_notification_idle, idle.getSmallIcon().getResId());

        shadowOf(main).clickMenuItem(R.id.menu_exit);
        // After Exit, settle must return null, meaning no activity remains, and the callback's
        // newest state must be STOPPED.
        assertNull(host.settle());
        assertEquals(ServiceState.STOPPED, lastServerState());

        // A second launch goes straight to the main screen and starts the server again.
        main = host.launch();
        assertTrue(main instanceof MainActivity);
        // The state is read right after launch with no settle, so launch itself must already have
        // delivered the STARTED report to the callback registered earlier.
        assertEquals(ServiceState.STARTED, lastServerState());

        // The notification's Close, the intent ForegroundNotifier builds, does what Exit does.
        Intent closeIntent = new Intent(host.app, AppService.class).setAction(AppService.ACTION_CLOSE);
        // The intent goes through startService on the test's Application, so no notification tap
        // is simulated. STOPPED can only be seen if this reaches the same service instance whose
        // callback was registered above.
        host.app.startService(closeIntent);
        assertNull(host.settle());
        assertEquals(ServiceState.STOPPED, lastServerState());
    }
}
