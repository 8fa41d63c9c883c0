/*
 * Drives the assist-code path end to end under Robolectric. Each test starts a StandInBackend and
 * points the app at it through the m360.backend.url system property. It registers a
 * StandInReceiver's code with its assist text, then launches through Host with first run cleared.
 * typeCode opens the assist dialog and submits a code. The tests then poll with Host.waitFor for
 * either the screen-capture grant and session view or the failure dialog whose message failure()
 * reads. The backend and property are in place before launch, and tearDown undoes both so later
 * test classes see no backend.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galsario.m360.host.Host;
import com.galsario.m360.preference.AppPreferences;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StandInBackend;
import relay.StandInRelay;
import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class AssistTest {
    private StandInBackend backend;
    private StandInReceiver receiver;
    private Host host;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        backend = new StandInBackend(InetAddress.getLoopbackAddress());
        // Set before host.launch() below; tearDown clears it because system properties persist
        // across test classes in the same JVM.
        System.setProperty("m360.backend.url", backend.url());
        receiver = new StandInReceiver("Office", InetAddress.getLoopbackAddress(), null, false);
        backend.register(receiver.code, receiver.name, receiver.assistText());
        // Written before Host is created, so the launched activity reads first run as already
        // done.
        new AppPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        host = new Host();
        main = host.launch();
    }

    @After
    public void tearDown() throws Exception {
        receiver.close();
        backend.close();
        System.clearProperty("m360.backend.url");
    }

    private DialogFragment fragment(String tag) {
        return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
    }

    private void typeCode(String code) {
        main.findViewById(R.id.assist_button).performClick();
        host.settle();
        // The tag is matched letter for letter, spelling included; any other string makes
        // fragment() return null and this line throw.
        Dialog assist = fragment("DIALOG_ASSITANT").getDialog();
        ((TextView) assist.findViewById(R.id.code_input)).setText(code);
        assist.findViewById(R.id.btn_connect).performClick();
    }

    private String failure() {
        DialogFragment failed = fragment("DialogFragmentFailed");
        // Returns null until the failure fragment exists and has built its Dialog, so it can be
        // polled inside waitFor without throwing.
        if (failed == null || failed.getDialog() == null) {
            return null;
        }
        return ((TextView) failed.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void typedCodeFindsTheReceiverAndMirrorsIt() throws Exception {
        typeCode(receiver.code);
        // waitFor keeps calling grantScreenCapture until it returns true or the limit passes,
        // since the capture request only comes after the code has been looked up.
        assertTrue(host.waitFor(() -> host.grantScreenCapture(main), 20));
        // Exactly one probe of the receiver is expected on the way to mirroring.
        assertEquals(1, receiver.probes());
        assertTrue(host.waitFor(() -> main.findViewById(R.id.name_text) != null, 10));
        assertEquals("Office", ((TextView) main.findViewById(R.id.name_text)).getText().toString());
        assertTrue(host.waitFor(() -> receiver.handshakes() == 1, 10));
    }

    @Test
    public void emptyUnknownAndUnreachableCodesEachSayWhy() throws Exception {
        typeCode("");
        assertTrue(host.waitFor(() -> failure() != null, 10));
        assertEquals(main.getString(R.string.msg_token_missing), failure());
        // Each case dismisses its dialog so the next failure() reads a fresh message, not the one
        // left over.
        fragment("DialogFragmentFailed").dismiss();

        typeCode("000000x");
        assertTrue(host.waitFor(() -> main.getString(R.string.token_invalid).equals(failure()), 20));
        fragment("DialogFragmentFailed").dismiss();

        // The code stays registered at the backend, so the lookup still succeeds while reaching
        // the receiver fails; the message only has to start with probeFailed, hence startsWith
        // below.
        receiver.close();
        typeCode(receiver.code);
        assertTrue(host.waitFor(() -> failure() != null, 30));
        // failure() is passed as the assertion message, so a mismatch shows the actual text.
        assertTrue(failure(), failure().startsWith(main.getString(R.string.probeFailed)));
    }

    @Test
    public void codeReachesAReceiverOnlyTheRelayCanReach() throws Exception {
        try (StandInRelay relay = new StandInRelay(InetAddress.getLoopbackAddress(), "stubs/relay/relay.p12")) {
            // The relay maps agent-key to the receiver's mirror port, and the backend hands out
            // the same key, so a tunnel through the relay leads to the receiver.
            relay.register("agent-key", new InetSocketAddress(InetAddress.getLoopbackAddress(), receiver.mirrorPort()));
            backend.setRelay(InetAddress.getLoopbackAddress().getHostAddress(), relay.port(), "agent-key");
            // The receiver's own address is one this sender cannot reach.
            byte[] elsewhere = InetAddress.getLoopbackAddress().getAddress();
            elsewhere[3] = 3;
            // The same code is registered again, now with assist text naming that other address.
            backend.register(receiver.code, receiver.name, receiver.assistText(InetAddress.getByAddress(elsewhere).getHostAddress()));

            typeCode(receiver.code);
            assertTrue(host.waitFor(() -> host.grantScreenCapture(main), 30));
            assertTrue(host.waitFor(() -> main.findViewById(R.id.name_text) != null, 15));
            assertTrue(host.waitFor(() -> receiver.handshakes() == 1, 10));
            assertEquals(2, relay.tunnels());
        }
    }
}
