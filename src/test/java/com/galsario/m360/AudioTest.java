/*
 * Checks that a mirroring session opens an audio stream to the receiver only when the audio-source
 * preference is not "0". setUp points discovery at loopback, clears first run and grants
 * RECORD_AUDIO before any launch. mirrorAndStop stores the chosen source, launches through Host
 * and mirrors the first listed receiver. It then waits for heartbeats and presses stop, returning
 * the Host so callers can keep polling.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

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
public class AudioTest {
    private StandInReceiver receiver;

    @Before
    public void setUp() throws Exception {
        System.setProperty("m360.discovery.address", InetAddress.getLoopbackAddress().getHostAddress());
        new AppPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        receiver = new StandInReceiver("Lounge", InetAddress.getLoopbackAddress(), null, false);
    }

    @After
    public void tearDown() throws Exception {
        receiver.close();
        System.clearProperty("m360.discovery.address");
    }

    private Host mirrorAndStop(String audioSource) throws Exception {
        // Stored before the Host launches, so the session that starts reads this source.
        new AppPreferences(RuntimeEnvironment.getApplication()).setAudioSource(audioSource);
        Host host = new Host();
        Activity main = host.launch();
        host.mirrorFirstListed(main);
        // Waiting for a heartbeat as well as the stop button means the session is live at the
        // receiver before it is stopped.
        assertTrue(host.waitFor(() -> main.findViewById(R.id.stop_button) != null && receiver.packets(StandInReceiver.TYPE_HEARTBEAT) > 0, 10));
        // With "0" no audio bytes arrive, so waiting for them would only run out the limit.
        if (!"0".equals(audioSource)) {
            assertTrue(host.waitFor(() -> receiver.audioBytes() > 0, 10));
        }
        main.findViewById(R.id.stop_button).performClick();
        assertTrue(host.waitFor(() -> receiver.closedStreams() == 1, 10));
        return host;
    }

    @Test
    public void systemAudioIsSentBesideTheScreen() throws Exception {
        Host host = mirrorAndStop("2");
        assertEquals(1, receiver.audioStreams());
        // Polled because mirrorAndStop only waited for closedStreams, not for the audio stream to
        // close.
        assertTrue(host.waitFor(() -> receiver.closedAudio() == 1, 10));
    }

    @Test
    public void noAudioConnectionWithAudioOff() throws Exception {
        mirrorAndStop("0");
        assertEquals(0, receiver.audioStreams());
    }
}
