/*
 * Tests the scan path of the assist dialog: pressing Scan starts BarcodeScannerActivity for a
 * result, or starts nothing without the camera permission. The scanner's answer is injected with
 * receiveResult as an Intent carrying a "result" extra. Assist text leads to screen capture and
 * the session view; other text leads to the failure dialog. The receiver is made before launch and
 * closed after each test, and no discovery property is set in this class.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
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
import org.robolectric.shadows.ShadowActivity;

import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private StandInReceiver receiver;
    private Host host;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        receiver = new StandInReceiver("Garden", InetAddress.getLoopbackAddress(), null, false);
        new AppPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        host = new Host();
        main = host.launch();
    }

    @After
    public void tearDown() throws Exception {
        receiver.close();
    }

    private DialogFragment fragment(String tag) {
        return (DialogFragment) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the assist dialog and presses Scan; returns the scanner request, or null. */
    private ShadowActivity.IntentForResult scan() {
        main.findViewById(R.id.assist_button).performClick();
        host.settle();
        fragment("DIALOG_ASSITANT").getDialog().findViewById(R.id.btn_scan).performClick();
        host.settle();
        // Drains every activity started for a result and keeps only the scanner's; other starts
        // are skipped, and running out returns null.
        for (ShadowActivity.IntentForResult r = shadowOf(main).getNextStartedActivityForResult(); r != null;
                r = shadowOf(main).getNextStartedActivityForResult()) {
            // getComponent() can be null for an implicit intent, so it is checked before its class
            // name is read.
            if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(BarcodeScannerActivity.class.getName())) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void scannedAssistTextMirrorsTheReceiverItNames() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult scanner = scan();
        assertNotNull(scanner);
        // top() being the scanner shows the activity was actually started, not only requested.
        assertTrue(host.top() instanceof BarcodeScannerActivity);

        // Returns the result as if the scanner had read receiver.assistText().
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("result", receiver.assistText()));
        assertTrue(host.waitFor(() -> host.grantScreenCapture(main), 20));
        assertTrue(host.waitFor(() -> main.findViewById(R.id.name_text) != null, 10));
        assertEquals("Garden", ((TextView) main.findViewById(R.id.name_text)).getText().toString());
    }

    @Test
    public void textThatIsNotAssistInfoSaysSo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult scanner = scan();
        // A readable result that is not assist info.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("result", "https://example.org/menu"));
        assertTrue(host.waitFor(() -> fragment("DialogFragmentFailed") != null, 10));
        TextView message = fragment("DialogFragmentFailed").getDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.msg_session_invalid), message.getText().toString());
    }

    @Test
    public void refusedCameraOpensNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        // With CAMERA denied, the drain loop finds no scanner request.
        assertEquals(null, scan());
        assertFalse(host.top() instanceof BarcodeScannerActivity);
    }
}
