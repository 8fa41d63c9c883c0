/*
 * Wraps the app's default SharedPreferences with typed getters and setters for streaming settings,
 * rating and share prompts, tracking, first-run and developer flags. Resolution, quality and audio
 * source are kept as decimal strings and parsed into the int constants declared here. getVideoSize
 * and getBitrate then map those ints to pixel sizes and bit rates. Compatible mode combines a
 * stored boolean with a build flag read by reflection, and the build flag wins. Writes use
 * apply(), so a stored value is seen by later getters at once while the disk write runs in the
 * background.
 */
package com.galsario.m360.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;

import com.galsario.m360.BuildInfo;
import com.galsario.m360.DeviceIds;
import com.galsario.m360.service.ServiceTypes;

public class AppPreferences {

    /**
     * Public keys can be referenced outside this class. The resolution, quality and audio source
     * entries hold strings, not ints, so anything writing them must store decimal text such as
     * "1".
     */
    public final static String DEVICE_NAME_KEY = "KEY_DEVICE_NAME";
    public final static String VIDEO_RESOLUTION_KEY = "KEY_VIDEO_RESOLUTION";
    public final static String VIDEO_QUALITY_KEY = "KEY_VIDEO_QUALITY";
    public final static String AUDIO_SOURCE_KEY = "KEY_AUDIO_SOURCE";
    public final static String USR_TRACKING_KEY = "KEY_USR_TRACKING";
    public final static String ENABLE_SLEEP_KEY = "KEY_ENABLE_SLEEP";
    public final static String COMPATIBLE_MODE_KEY = "KEY_COMPATIBLE_MODE";


    private final static String FIRST_RUN_KEY = "KEY_IS_FIRST_RUN";
    private final static String SESSION_COUNT_KEY = "KEY_SESSION_COUNT";
    private final static String RATING_ENABLE_KEY = "KEY_RATING_ENABLE";
    private final static String RATING_LATER_FACTOR_KEY = "KEY_RATING_LATER_FACTOR";
    private final static String SHARE_ENABLE_KEY = "KEY_SHARE_ENABLE";

    private final static String ENABLE_DEVELOPMENT_KEY = "KEY_ENABLE_DEVELOPMENT";
    public final static String ENABLE_DEBUG_KEY = "KEY_ENABLE_DEBUG";
    public final static String ENABLE_DEV_BACKEND_KEY = "KEY_ENABLE_DEV_BACKEND";

    /**
     * Quality, resolution and audio-source codes are what the string entries parse to; the default
     * string "0" maps to QUALITY_LOW, RESOLUTION_720P and AUDIO_SOURCE_NONE.
     */
    public final static int QUALITY_LOW = 0;
    public final static int QUALITY_MEDIUM = 1;
    public final static int QUALITY_HIGH = 2;

    public final static int RESOLUTION_720P = 0;
    public final static int RESOLUTION_1080P = 1;

    public final static int AUDIO_SOURCE_NONE = 0;
    public final static int AUDIO_SOURCE_MIC = 1;
    public final static int AUDIO_SOURCE_SYSTEM = 2;

    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        // Uses the app-wide default preferences file, so these keys share storage with any other
        // user of that file.
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void incrementSessionCount() {
        // Reads then writes in two steps with a default of 0, so the first call stores 1.
        int sessionCount = preferences.getInt(SESSION_COUNT_KEY, 0);
        preferences.edit().putInt(SESSION_COUNT_KEY, sessionCount + 1).apply();
    }

    public void setTrackingEnabled(boolean enabled) {
        preferences.edit().putBoolean(USR_TRACKING_KEY, enabled).apply();
    }

    public int getAudioSource() {
        // parseInt throws NumberFormatException if the stored text is not a number, for example
        // after setAudioSource("mic").
        return Integer.parseInt(preferences.getString(AUDIO_SOURCE_KEY, "0"));
    }

    public String getDeviceName() {
        // The fallback is built on every call, even when a name is stored, by removing spaces from
        // the device name, so "Pixel 7" gives "Pixel7"; trim then strips only other leading or
        // trailing whitespace.
        return preferences.getString(DEVICE_NAME_KEY,
                DeviceIds.Device.getDeviceName().replace(" ", "").trim());
    }

    public int getRatingLaterFactor() {
        // Defaults to 1, the same default incrementRatingLaterFactor starts from.
        return preferences.getInt(RATING_LATER_FACTOR_KEY, 1);
    }

    public int getSessionCount() {
        return preferences.getInt(SESSION_COUNT_KEY, 0);
    }

    public int getVideoQuality() {
        return Integer.parseInt(preferences.getString(VIDEO_QUALITY_KEY, "0"));
    }

    public int getVideoResolution() {
        return Integer.parseInt(preferences.getString(VIDEO_RESOLUTION_KEY, "0"));
    }

    public Point getVideoSize() {
        // Goes through sizeForResolution, so an unrecognised stored resolution still yields a
        // valid size.
        return sizeForResolution(getVideoResolution());
    }

    public Point sizeForResolution(int resolution) {
        // Any value other than RESOLUTION_1080P falls through to 720p; for example 5 gives
        // 1280x720. A new Point is returned on each call, so callers may change it without
        // affecting later results.
        switch (resolution) {
            case RESOLUTION_720P:
            default:
                return new Point(1280, 720);
            case RESOLUTION_1080P:
                return new Point(1920, 1080);
        }
    }

    /**
     * Bits per second for the stored quality: 2, 4 or 8 Mb/s for low, medium and high.
     */
    public int getBitrate() {
        // An unknown stored quality, such as 7, reaches the default branch and gives 2000000.
        switch (getVideoQuality()) {
            case QUALITY_HIGH:
                return 8000000;
            case QUALITY_MEDIUM:
                return 4000000;
            case QUALITY_LOW:
            default:
                return 2000000;
        }
    }

    /**
     * No frame rate is stored: -1 leaves the encoder fed straight from the display, unthrottled.
     */
    public int getFrameRate() {
        return -1;
    }

    /**
     * Compatible mode uses Google's software encoder, otherwise the device's own.
     */
    public ServiceTypes.CodecType getEncoder() {
        return isCompatibleMode() ? ServiceTypes.CodecType.GOOGLE : ServiceTypes.CodecType.DEFAULT;
    }

    /**
     * No orientation is stored; the stream is landscape, as receivers show it.
     */
    public boolean isPortrait() {
        return false;
    }

    /**
     * No latency setting is stored: 0 is the normal mode.
     */
    public int getLatencyMode() {
        return 0;
    }

    /**
     * When the build forces compatible mode, the user cannot switch it off, so its setting is
     * hidden.
     */
    public boolean isCompatibleModeHidden() {
        return isForceCompatibleMode();
    }

    public boolean isCompatibleMode() {
        // The forced flag is checked first, so a stored false cannot turn compatible mode off on a
        // forcing build.
        return isForceCompatibleMode() || preferences.getBoolean(COMPATIBLE_MODE_KEY, false);
    }

    public boolean isDebugEnabled() {
        // Debug defaults to on, unlike the development and dev-backend flags, which default to
        // off.
        return preferences.getBoolean(ENABLE_DEBUG_KEY, true);
    }

    public boolean isDevBackendEnabled() {
        return preferences.getBoolean(ENABLE_DEV_BACKEND_KEY, false);
    }

    public boolean isDevelopmentEnabled() {
        return preferences.getBoolean(ENABLE_DEVELOPMENT_KEY, false);
    }

    public boolean isRatingEnabled() {
        return preferences.getBoolean(RATING_ENABLE_KEY, true);
    }

    public boolean isShareEnabled() {
        return preferences.getBoolean(SHARE_ENABLE_KEY, true);
    }

    public boolean isSleepEnabled() {
        return preferences.getBoolean(ENABLE_SLEEP_KEY, false);
    }

    public boolean isTrackingEnabled() {
        // Tracking counts as on until setTrackingEnabled(false) is stored.
        return preferences.getBoolean(USR_TRACKING_KEY, true);
    }

    public boolean isFirstRun() {
        // Reads true until setFirstRun(false) has been stored.
        return preferences.getBoolean(FIRST_RUN_KEY, true);
    }

    /**
     * The flag is read by reflection, so this compiles even when BuildInfo has no
     * FORCE_COMPATIBLE_MODE field. Any failure (field missing, not boolean, not accessible) gives
     * false.
     */
    public boolean isForceCompatibleMode() {
        try {
            final Field field = BuildInfo.class.getField("FORCE_COMPATIBLE_MODE");
            // For a static field, Field.getBoolean ignores its object argument, so passing the
            // Class object works.
            return field.getBoolean(BuildInfo.class);
        } catch (Exception ignored) {
            // Treated as not forced when the flag can't be read
        }
        return false;
    }

    public void setAudioSource(String source) {
        // Stored as given with no check; getAudioSource later parses it, so the text must be a
        // decimal code.
        preferences.edit().putString(AUDIO_SOURCE_KEY, source).apply();
    }

    public void setDevBackendEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLE_DEV_BACKEND_KEY, enabled).apply();
    }

    public void setDevelopmentEnabled(boolean enabled) {
        preferences.edit().putBoolean(ENABLE_DEVELOPMENT_KEY, enabled).apply();
    }

    public void setDeviceName(String name) {
        // Null or empty names are ignored and the previous name kept. A name made only of spaces
        // passes this check and is stored as an empty string after trim, and getDeviceName then
        // returns that empty string.
        if (!TextUtils.isEmpty(name)) {
            preferences.edit().putString(DEVICE_NAME_KEY, name.trim()).apply();
        }
    }

    public void setRatingEnabled(boolean enabled) {
        preferences.edit().putBoolean(RATING_ENABLE_KEY, enabled).apply();
    }

    public void setShareEnabled(boolean enabled) {
        preferences.edit().putBoolean(SHARE_ENABLE_KEY, enabled).apply();
    }

    public void setFirstRun(boolean enabled) {
        preferences.edit().putBoolean(FIRST_RUN_KEY, enabled).apply();
    }

    public void incrementRatingLaterFactor() {
        // Uses the same default of 1 as the getter, so the first call stores 2.
        int ratingLaterFactor = preferences.getInt(RATING_LATER_FACTOR_KEY, 1);
        preferences.edit().putInt(RATING_LATER_FACTOR_KEY, ratingLaterFactor + 1).apply();
    }

}
