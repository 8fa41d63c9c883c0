/*
 * Covers the recent-receivers list. After mirroring and exiting, the receiver is listed on the
 * next launch with a launch count and can be mirrored again from that row. A database written with
 * the v1 DAO classes is upgraded on open, keeping its rows and gaining a null mirror id. recentRow
 * reads the first row of recent_list, or null when the list is empty. The upgrade test relies on
 * RecentManager opening the same file, under DATABASE_NAME, that the v1 DaoMaster wrote.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.galsario.m360.host.Host;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.recent.RecentManager;
import com.galsario.m360.recent.dao.AirplayServer;
import com.galsario.m360.recent.dao.v1.DaoMaster;
import com.galsario.m360.recent.dao.v1.DaoSession;

import java.net.InetAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class RecentTest {

    private static AirplayServer recentRow(Activity main) {
        ListView recent = main.findViewById(R.id.recent_list);
        return recent.getAdapter().getCount() == 0 ? null : (AirplayServer) recent.getAdapter().getItem(0);
    }

    @Test
    public void mirroredReceiverIsListedOnTheNextStartAndMirrorsAgainFromThere() throws Exception {
        // Set inside the test and cleared in finally, since this class has no @After.
        System.setProperty("m360.discovery.address", InetAddress.getLoopbackAddress().getHostAddress());
        new AppPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        try (StandInReceiver receiver = new StandInReceiver("Study", InetAddress.getLoopbackAddress(), null, false)) {
            Host host = new Host();
            Activity main = host.launch();
            assertNull(recentRow(main));
            host.mirrorFirstListed(main);
            assertTrue(host.waitFor(() -> main.findViewById(R.id.stop_button) != null, 10));
            main.findViewById(R.id.stop_button).performClick();
            assertTrue(host.waitFor(() -> receiver.closedStreams() == 1, 10));
            // Exiting through the menu ends the first activity, so the next launch() starts again
            // from scratch; settle() is then expected to return null.
            shadowOf(main).clickMenuItem(R.id.menu_exit);
            assertNull(host.settle());

            Activity next = host.launch();
            AirplayServer row = recentRow(next);
            assertEquals("Study", row.getName());
            // One launch counted for the first mirroring.
            assertEquals(1, row.getLaunches());

            shadowOf((ListView) next.findViewById(R.id.recent_list)).performItemClick(0);
            host.settle();
            assertTrue(host.grantScreenCapture(next));
            // The same receiver is mirrored a second time, so handshakes reaches 2.
            assertTrue(host.waitFor(() -> receiver.handshakes() == 2, 10));
            List<AirplayServer> stored = new RecentManager(next).getRecent(4);
            // Still one row: mirroring again updates the stored receiver, raising launches to 2,
            // instead of adding a duplicate.
            assertEquals(1, stored.size());
            assertEquals(2, stored.get(0).getLaunches());
        } finally {
            System.clearProperty("m360.discovery.address");
        }
    }

    @Test
    public void schemaOneDatabaseIsUpgradedWithItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Writes with the v1 DAO classes under RecentManager's database name, so the current
        // RecentManager opens an old-schema file.
        DaoSession v1 = new DaoMaster(new DaoMaster.DevOpenHelper(context, RecentManager.DATABASE_NAME).getWritableDb()).newSession();
        v1.getAirplayServerDao().insert(new com.galsario.m360.recent.dao.v1.AirplayServer(null, "AA:BB:CC:DD:EE:FF", "Attic",
                47000, 7000, InetAddress.getLoopbackAddress().getHostAddress(), false, 3, System.currentTimeMillis()));
        // Closed before RecentManager opens the same file.
        v1.getDatabase().close();

        RecentManager manager = new RecentManager(context);
        AirplayServer row = manager.findByDeviceId("AA:BB:CC:DD:EE:FF");
        assertEquals("Attic", row.getName());
        assertEquals(3, row.getLaunches());
        // Mirror id, absent from the v1 row, reads back as null after the upgrade.
        assertNull(row.getMirrorId());
        row.setMirrorId("123456");
        // Writing the new field and reading it back shows the upgraded table stores it.
        manager.insertOrReplace(row);
        assertEquals("123456", manager.findByDeviceId("AA:BB:CC:DD:EE:FF").getMirrorId());
        manager.close();

        // Listed on the next start; no receiver answers at its address, so it shows offline.
        new AppPreferences(context).setFirstRun(false);
        ListView recent = new Host().launch().findViewById(R.id.recent_list);
        // getView is called directly with the list as parent, so the row is built without a layout
        // pass.
        ImageView icon = recent.getAdapter().getView(0, null, recent).findViewById(R.id.icon);
        // getCreatedFromResId tells which drawable resource the icon's bitmap was made from.
        assertEquals(R.drawable.icon_computer_offline,
                shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
    }
}
