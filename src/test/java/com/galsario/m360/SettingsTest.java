/*
 * Robolectric tests that take the app through its settings screen by way of Host. The first test
 * chooses a video resolution, checks its summary, then mirrors once and checks the session count.
 * The second taps the version ten times to unlock the developer category, then checks that its
 * test-backend switch reaches the service. The third checks that five recorded sessions bring up
 * the rating dialog and that feedback attaches the log. Each test marks the first run as done
 * before launching, opens settings from the main menu, and calls Host.settle after each step, so
 * that started activities are built and finished ones are destroyed.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.galsario.m360.host.Host;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.preference.FragmentGeneral;
import com.galsario.m360.preference.PreferenceViewActivity;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import receiver.StandInReceiver;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Gives the fragment now in the settings activity's container, or null when the container is
     * empty. The cast assumes the activity is a FragmentActivity.
     */
    private static PreferenceFragmentCompat shown(Activity settings) {
        return (PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Picks value in a list setting, as its dialog does. */
    private static void choose(ListPreference pref, String value) {
        // The value is stored only when the change listener accepts it. A listener that rejected
        // "1" would leave the summary unchanged and fail the assertion below.
        if (pref.callChangeListener(value)) {
            pref.setValue(value);
        }
    }

    @Test
    public void chosenResolutionIsSummarisedAndTheNextSessionIsCounted() throws Exception {
        // Points discovery at loopback, where the receiver below listens. The finally block clears
        // the property so later tests start without it.
        System.setProperty("m360.discovery.address", InetAddress.getLoopbackAddress().getHostAddress());
        new AppPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        // try-with-resources closes the receiver, and with it its sockets and mDNS services, even
        // when an assertion fails.
        try (StandInReceiver receiver = new StandInReceiver("Porch", InetAddress.getLoopbackAddress(), null, false)) {
            Host host = new Host();
            Activity main = host.launch();
            shadowOf(main).clickMenuItem(R.id.menu_settings);
            Activity settings = host.settle();
            assertTrue(settings instanceof PreferenceViewActivity);
            ListPreference resolution = shown(settings).findPreference("KEY_VIDEO_RESOLUTION");
            // Value "1" is expected to summarise as 1080p. VideoPathTest stores the same value and
            // sees a 1080-wide encoder input.
            choose(resolution, "1");
            assertEquals("1080p", resolution.getSummary().toString());
            settings.finish();
            // Settling after finish lets Host destroy the settings activity and drop it from its
            // list, so the main activity is on top again.
            assertEquals(main, host.settle());

            // The session counts as started once the stop button exists. The count must be exactly
            // 1 because this test's fresh application started with none recorded.
            host.mirrorFirstListed(main);
            assertTrue(host.waitFor(() -> main.findViewById(R.id.stop_button) != null, 10));
            assertEquals(1, new AppPreferences(main).getSessionCount());
        } finally {
            System.clearProperty("m360.discovery.address");
        }
    }

    @Test
    public void tenTapsOnTheVersionShowTheDeveloperSettings() {
        new AppPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        Host host = new Host();
        shadowOf(host.launch()).clickMenuItem(R.id.menu_settings);
        Activity settings = host.settle();
        // Before unlocking, the developer category is absent from the first settings screen.
        assertNull(shown(settings).findPreference(settings.getString(R.string.key_developer_category)));

        // The About entry is found by the fragment class it opens. If several entries open it, the
        // last one wins; if none does, about stays null and the click below fails.
        Preference about = null;
        for (int i = 0; i < shown(settings).getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = shown(settings).getPreferenceScreen().getPreference(i);
            if ("com.galsario.m360.preference.FragmentAbout".equals(p.getFragment())) {
                about = p;
            }
        }
        // The click goes through the fragment so that it switches to the About screen; settle lets
        // that switch take effect before the version entry is looked up.
        shown(settings).onPreferenceTreeClick(about);
        host.settle();
        Preference version = shown(settings).findPreference("preference_about_version");
        // Ten clicks are what the test name says unlocks development. The flag is then read back
        // through a new AppPreferences.
        for (int i = 0; i < 10; i++) {
            version.performClick();
        }
        assertTrue(new AppPreferences(settings).isDevelopmentEnabled());

        settings.finish();
        shadowOf(host.settle()).clickMenuItem(R.id.menu_settings);
        Activity again = host.settle();
        // Reopened settings start on the general fragment, which now includes the developer
        // category.
        assertTrue(shown(again) instanceof FragmentGeneral);
        assertNotNull(shown(again).findPreference(again.getString(R.string.key_developer_category)));

        // The test backend switch reaches the service at once.
        shown(again).findPreference("KEY_ENABLE_DEV_BACKEND").performClick();
        host.settle();
        // Reads the service's private qaEnvironment field by reflection, so renaming that field
        // breaks this test.
        assertTrue(ReflectionHelpers.getField(host.service, "qaEnvironment"));
    }

    @Test
    public void feedbackAttachesTheLogAndFiveSessionsBringTheRatingPrompt() {
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        preferences.setFirstRun(false);
        // Five sessions recorded before launch are what should make the main activity show the
        // rating dialog on start.
        for (int i = 0; i < 5; i++) {
            preferences.incrementSessionCount();
        }
        Host host = new Host();
        Activity main = host.launch();
        assertNotNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("DIALOG_RATING"));

        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        // The feedback item starts a chooser. The mail intent sits in the chooser's EXTRA_INTENT,
        // and the log sits in that mail intent's EXTRA_STREAM as a content URI under the app's
        // provider.
        android.content.Intent chooser = shadowOf(host.app).getNextStartedActivity();
        android.content.Intent mail = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        android.net.Uri log = mail.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("content://com.galsario.m360.provider/log/m360tx.log", log.toString());
    }
}
