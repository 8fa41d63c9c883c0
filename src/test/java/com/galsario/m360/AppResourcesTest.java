/*
 * Checks under Robolectric that the ids AppResources exposes equal the generated R ids, and that
 * they resolve. The notification title string must load with its expected text, and the idle
 * notification drawable must load non-null.
 */
package com.galsario.m360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {

    @Test
    public void pinnedNumbersLoadTheirResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(R.string.notification_title, AppResources.StringIds.notification_title);
        // The expected text is what the default resources hold in the Robolectric environment, so
        // changing that string's default value breaks this assertion.
        assertEquals("Screen mirroring", context.getString(AppResources.StringIds.notification_title));
        assertEquals(R.drawable.ic_notification_idle, AppResources.DrawableIds.ic_notification_idle);
        assertNotNull(context.getDrawable(AppResources.DrawableIds.ic_notification_idle));
    }
}
