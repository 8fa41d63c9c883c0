/*
 * Checks that receivers seen through the discovery address appear in the main device list, drop
 * out when they close, and come back after a refresh. The property aimed at loopback is set in
 * @Before and cleared in @After. Every receiver made through receiver() is kept in a list so
 * @After closes whichever ones the test left open. listed() reads names straight from the ListView
 * adapter, in adapter order.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.galsario.m360.host.Host;
import com.galsario.m360.preference.AppPreferences;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final List<StandInReceiver> receivers = new ArrayList<>();

    @Before
    public void pointDiscoveryAtLoopback() {
        System.setProperty("m360.discovery.address", InetAddress.getLoopbackAddress().getHostAddress());
    }

    @After
    public void stopReceivers() throws Exception {
        for (StandInReceiver r : receivers) {
            r.close();
        }
        System.clearProperty("m360.discovery.address");
    }

    private StandInReceiver receiver(String name) throws Exception {
        StandInReceiver r = new StandInReceiver(name, InetAddress.getLoopbackAddress(), null, false);
        receivers.add(r);
        return r;
    }

    static List<String> listed(Activity main) {
        ListView list = main.findViewById(R.id.device_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to AirplayServer; an item of another type would throw
            // ClassCastException.
            names.add(((com.galsario.m360.recent.dao.AirplayServer) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void receiversAreListedDroppedAndFoundAgain() throws Exception {
        new AppPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        Host host = new Host();
        Activity main = host.launch();
        View help = main.findViewById(R.id.kb_link);
        // With nothing discovered yet, the help link is what is shown.
        assertTrue(help.isShown());

        StandInReceiver kitchen = receiver("Kitchen");
        receiver("Living Room");
        assertTrue(host.waitFor(() -> listed(main).size() == 2, 20));
        // Order is asserted too: Kitchen before Living Room.
        assertEquals(List.of("Kitchen", "Living Room"), listed(main));
        assertTrue(main.findViewById(R.id.device_list).isShown());

        kitchen.close();
        receivers.remove(kitchen);
        assertTrue(host.waitFor(() -> listed(main).equals(List.of("Living Room")), 20));

        // A new Kitchen receiver; pressing refresh lets the list pick it up again within the wait.
        receiver("Kitchen");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertTrue(host.waitFor(() -> listed(main).size() == 2, 20));
    }
}
