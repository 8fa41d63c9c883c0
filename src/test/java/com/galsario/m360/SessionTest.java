/*
 * Covers a mirroring session against a StandInReceiver found through loopback discovery: start and
 * stop, password retry, refusal, network loss and receiver loss. @Before launches the app before
 * any receiver exists, so each test makes its own receiver and the list fills in after launch;
 * @After closes it. Helpers look fragments up by tag in the support FragmentManager, type into the
 * password dialog, and read the first action icon of host.service's foreground notification.
 * Progress is checked by polling with Host.waitFor.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galsario.m360.host.Host;
import com.galsario.m360.preference.AppPreferences;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private StandInReceiver receiver;
    private Host host;
    private Activity main;

    @Before
    public void launch() throws Exception {
        System.setProperty("m360.discovery.address", InetAddress.getLoopbackAddress().getHostAddress());
        new AppPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        host = new Host();
        main = host.launch();
    }

    @After
    public void stopReceiver() throws Exception {
        // Every test assigns receiver before this runs.
        receiver.close();
        System.clearProperty("m360.discovery.address");
    }

    private void mirrorFirstReceiver() throws Exception {
        host.mirrorFirstListed(main);
    }

    private android.app.Dialog dialog(String tag) {
        return ((androidx.fragment.app.DialogFragment) ((FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(tag)).getDialog();
    }

    private void enterPassword(String password) {
        android.app.Dialog prompt = dialog("DIALOG_PASSWORD");
        ((TextView) prompt.findViewById(R.id.password_edit)).setText(password);
        prompt.findViewById(R.id.ok_button).performClick();
    }

    private int notificationAction() {
        // The pause/resume action is expected as actions[0]; its icon id tells which of the two is
        // shown.
        return shadowOf(host.service).getLastForegroundNotification().actions[0].getIcon().getResId();
    }

    private boolean showing(String tag) {
        // True once the fragment is in the manager, whether or not it is visible.
        return ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    @Test
    public void mirrorsAReceiverUntilStopped() throws Exception {
        receiver = new StandInReceiver("Kitchen", InetAddress.getLoopbackAddress(), null, false);
        mirrorFirstReceiver();
        assertTrue(host.waitFor(() -> showing("MainFragmentSession"), 10));
        assertEquals("Kitchen", ((TextView) main.findViewById(R.id.name_text)).getText().toString());
        // Waits for both a heartbeat and a clock reply at the receiver before checking the
        // handshake count.
        assertTrue(host.waitFor(() -> receiver.packets(StandInReceiver.TYPE_HEARTBEAT) > 0
                && receiver.clockReplies() > 0, 10));
        assertEquals(1, receiver.handshakes());
        String uptime = ((TextView) main.findViewById(R.id.uptime_text)).getText().toString();
        // The uptime text must change within the limit, showing the session timer is running.
        assertTrue(host.waitFor(() -> !uptime.equals(((TextView) main.findViewById(R.id.uptime_text)).getText().toString()), 5));

        // The notification follows the session: active, paused by its Pause, active again on Resume, paused again.
        assertEquals(AppResources.DrawableIds.ic_action_pause, notificationAction());
        // Intents go straight to AppService; settle() lets the service handle each one before the
        // icon is read.
        host.app.startService(new Intent(host.app, AppService.class).setAction(AppService.ACTION_PAUSE));
        host.settle();
        assertEquals(AppResources.DrawableIds.ic_action_resume, notificationAction());
        host.app.startService(new Intent(host.app, AppService.class).setAction(AppService.ACTION_RESUME));
        host.settle();
        assertEquals(AppResources.DrawableIds.ic_action_pause, notificationAction());
        // A second pause after resume shows the action toggles more than once.
        host.app.startService(new Intent(host.app, AppService.class).setAction(AppService.ACTION_PAUSE));
        host.settle();
        assertEquals(AppResources.DrawableIds.ic_action_resume, notificationAction());

        main.findViewById(R.id.stop_button).performClick();
        assertTrue(host.waitFor(() -> receiver.closedStreams() == 1 && !showing("MainFragmentSession"), 10));
    }

    @Test
    public void passwordIsAskedUntilRight() throws Exception {
        receiver = new StandInReceiver("Den", InetAddress.getLoopbackAddress(), "secret", false);
        mirrorFirstReceiver();
        assertTrue(host.waitFor(() -> showing("DIALOG_PASSWORD"), 10));
        // Kept so later lookups can be compared by reference: the same object means the same
        // dialog instance.
        Object first = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("DIALOG_PASSWORD");
        // The keyboard's done action on an empty field submits nothing: the same dialog stays.
        ((TextView) dialog("DIALOG_PASSWORD").findViewById(R.id.password_edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.settle();
        assertTrue(first == ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("DIALOG_PASSWORD"));
        enterPassword("wrong");
        // The receiver refuses it and the password is asked again, in a new dialog.
        assertTrue(host.waitFor(() -> {
            Object again = ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("DIALOG_PASSWORD");
            return again != null && again != first;
        }, 10));
        enterPassword("secret");
        assertTrue(host.waitFor(() -> showing("MainFragmentSession"), 10));
        assertTrue(host.waitFor(() -> receiver.handshakes() == 1, 10));

        // No licensor app answers, so the licence does not verify: the upgrade prompt comes after 5 minutes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(4));
        assertTrue(!showing("DIALOG_UPGRADE"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        assertTrue(showing("DIALOG_UPGRADE"));
    }

    @Test
    public void refusingReceiverBringsTheFailureDialog() throws Exception {
        // With the last constructor argument true, the test expects the failure dialog and no
        // handshake.
        receiver = new StandInReceiver("Hall", InetAddress.getLoopbackAddress(), null, true);
        mirrorFirstReceiver();
        assertTrue(host.waitFor(() -> showing("DialogFragmentFailed"), 10));
        assertEquals(0, receiver.handshakes());
        assertTrue(!showing("MainFragmentSession"));
    }

    @Test
    public void losingTheNetworkEndsTheSessionAsOffline() throws Exception {
        receiver = new StandInReceiver("Yard", InetAddress.getLoopbackAddress(), null, false);
        mirrorFirstReceiver();
        assertTrue(host.waitFor(() -> showing("MainFragmentSession"), 10));
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                host.app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Reports a DISCONNECTED Wi-Fi network as the active one; the broadcast on the next line
        // prompts the app to look at it.
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.DISCONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                false, android.net.NetworkInfo.State.DISCONNECTED));
        host.app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.waitFor(() -> showing("DialogFragmentFailed"), 10));
        // The message must be offline_message, not some other failure text.
        assertEquals(main.getString(R.string.offline_message), ((TextView) dialog("DialogFragmentFailed")
                .findViewById(android.R.id.message)).getText().toString());
        // Ending the session this way also closes the stream at the receiver.
        assertTrue(host.waitFor(() -> receiver.closedStreams() == 1, 10));
    }

    @Test
    public void receiverGoingAwayEndsTheSession() throws Exception {
        receiver = new StandInReceiver("Shed", InetAddress.getLoopbackAddress(), null, false);
        mirrorFirstReceiver();
        assertTrue(host.waitFor(() -> showing("MainFragmentSession"), 10));
        receiver.close();
        // A longer limit than the other waits here.
        assertTrue(host.waitFor(() -> !showing("MainFragmentSession"), 15));
    }
}
