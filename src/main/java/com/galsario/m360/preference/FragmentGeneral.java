/*
 * Builds the General settings page from the preferences_general XML. Each entry found there gets
 * its summary or checked state from AppPreferences, plus a change listener that refreshes the
 * summary or applies the new value at once. The dev-backend checkbox reaches AppService through a
 * nested ServiceConnection, which the fragment binds in onCreate and unbinds in onDestroy; a value
 * set before the service connects is held and sent on connection. Entries are hidden by removing
 * them: audio source below Android 10, compatible mode when AppPreferences marks it hidden, and
 * the whole developer category until developer mode is on.
 */
package com.galsario.m360.preference;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.galsario.m360.AppResources;
import com.galsario.m360.AppService;

import java.util.Arrays;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Keep
public class FragmentGeneral extends PreferenceFragmentCompat {
    /**
     * Tag under which the hosting activity adds this fragment and later finds it again.
     */
    public static final String TAG = "GENERAL";
    private static final Logger logger = LoggerFactory.getLogger("ST-M360");
    private AppPreferences preferences;
    private AppServiceConnection serviceConnection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must come first because it runs onCreatePreferences, which loads the XML that every
        // lookup below depends on.
        super.onCreate(savedInstanceState);
        preferences = new AppPreferences(getActivity());
        // Binding starts here, but the service arrives later through onServiceConnected; until
        // then setDevBackend only stores the value.
        serviceConnection = new AppServiceConnection(requireActivity()).bind();

        PreferenceGroup ps = getPreferenceScreen();
        {
            EditTextPreference pref = ps.findPreference(AppPreferences.DEVICE_NAME_KEY);
            if (pref != null) {
                // The summary template is filled with the stored name, and the text field is
                // seeded too, so the edit dialog opens with the current value.
                pref.setSummary(String.format(Locale.US, getResources().getString(AppResources.StringIds.device_name_summary), preferences.getDeviceName()));
                pref.setText(preferences.getDeviceName());
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                        // newValue is the text the user just entered; returning true lets the
                        // library store it, so the summary and the stored value stay in step.
                        preference.setSummary(String.format(Locale.US, getResources().getString(AppResources.StringIds.device_name_summary), newValue));
                        return true;
                    }
                });
            }
        }

        {
            ListPreference pref = ps.findPreference(AppPreferences.VIDEO_RESOLUTION_KEY);
            if (pref != null) {
                // The stored resolution is an index into the display entries; for example, a
                // stored 1 puts entries[1] in the summary.
                pref.setSummary(String.format(Locale.US, getResources().getString(AppResources.StringIds.video_resolution_summary),
                        getResources().getStringArray(AppResources.ArrayIds.video_resolution_entries)[preferences.getVideoResolution()]));
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                        // A ListPreference hands over the chosen value as a string, so "2" is
                        // parsed to 2 and used as an index into the same entries array. This
                        // requires the XML values to be 0-based positions in that array.
                        Integer index = Integer.parseInt((String) newValue);
                        String display = getResources().getStringArray(AppResources.ArrayIds.video_resolution_entries)[index];
                        preference.setSummary(String.format(Locale.US, getResources().getString(AppResources.StringIds.video_resolution_summary), display));
                        return true;
                    }
                });
            }
        }

        {
            ListPreference pref = ps.findPreference(AppPreferences.VIDEO_QUALITY_KEY);
            if (pref != null) {
                pref.setSummary(String.format(Locale.US, getResources().getString(AppResources.StringIds.video_quality_summary),
                        getResources().getStringArray(AppResources.ArrayIds.video_quality_entries)[preferences.getVideoQuality()]));
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                        // Same index scheme as the resolution entry, applied to the quality
                        // arrays.
                        Integer index = Integer.parseInt((String) newValue);
                        String display = getResources().getStringArray(AppResources.ArrayIds.video_quality_entries)[index];
                        preference.setSummary(String.format(Locale.US, getResources().getString(AppResources.StringIds.video_quality_summary), display));
                        return true;
                    }
                });
            }
        }

        {
            ListPreference pref = ps.findPreference(AppPreferences.AUDIO_SOURCE_KEY);
            if (pref != null) {
                // Audio source is offered only on API 29 (Android 10) and up; on older versions
                // the entry is removed from the settings category.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Unlike the index-based lists, audio source stores a value, and its position
                    // in the values array picks the label. For example, a stored value at position
                    // 2 of the values array shows entries[2].
                    int pos = Arrays.asList(getResources().getStringArray(AppResources.ArrayIds.audio_source_values))
                            .indexOf(String.valueOf(preferences.getAudioSource()));
                    pref.setSummary(String.format(Locale.US, getResources().getString(AppResources.StringIds.audio_source_summary),
                            getResources().getStringArray(AppResources.ArrayIds.audio_source_entries)[pos]));
                    pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                            // newValue is already a string from the values array, so it is looked
                            // up directly without converting it.
                            int pos = Arrays.asList(getResources()
                                    .getStringArray(AppResources.ArrayIds.audio_source_values)).indexOf(newValue);
                            String display = getResources().getStringArray(AppResources.ArrayIds.audio_source_entries)[pos];
                            preference.setSummary(String.format(Locale.US, getResources().getString(AppResources.StringIds.audio_source_summary), display));
                            return true;
                        }
                    });
                } else {
                    Preference category = ps.findPreference(getString(AppResources.StringIds.key_settings_category));
                    if (category != null) {
                        ((PreferenceCategory) category).removePreference(pref);
                    }
                }
            }
        }

        {
            CheckBoxPreference pref = ps.findPreference(AppPreferences.USR_TRACKING_KEY);
            if (pref != null) {
                // Every change is accepted with no side effect, and the library stores the new
                // checked state.
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                        return true;
                    }
                });
            }
        }

        {
            CheckBoxPreference pref = ps.findPreference(AppPreferences.ENABLE_DEBUG_KEY);
            if (pref != null) {
                // The checked state is taken from AppPreferences when the page is built.
                pref.setChecked(preferences.isDebugEnabled());
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                        Boolean enabled = (Boolean) newValue;
                        // Setting the root logback level takes effect at once for every logger
                        // that inherits its level: DEBUG when checked, INFO otherwise. Only the
                        // live level changes here; the library stores the checked state because
                        // the listener returns true.
                        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
                        ch.qos.logback.classic.Logger root = context.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
                        root.setLevel(enabled ? Level.DEBUG : Level.INFO);
                        return true;
                    }
                });
            }
        }

        {
            CheckBoxPreference pref = ps.findPreference(AppPreferences.ENABLE_DEV_BACKEND_KEY);
            if (pref != null) {
                pref.setChecked(preferences.isDevBackendEnabled());
                pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(@NonNull Preference preference, Object newValue) {
                        // The value goes to the bound service, or is held until the service
                        // connects.
                        serviceConnection.setDevBackend((Boolean) newValue);
                        return true;
                    }
                });
            }
        }

        {
            CheckBoxPreference pref = ps.findPreference(AppPreferences.COMPATIBLE_MODE_KEY);
            if (pref != null) {
                pref.setChecked(preferences.isCompatibleMode());
                Preference category = getPreferenceScreen().findPreference(getString(AppResources.StringIds.key_settings_category));
                // The checked state is set first, then the entry is dropped from the settings
                // category when AppPreferences marks it hidden.
                if (preferences.isCompatibleModeHidden() && category != null) {
                    ((PreferenceCategory) category).removePreference(pref);
                }
            }
        }

        {
            // The developer category is only shown once developer mode is on
            PreferenceCategory category = ps.findPreference(getString(AppResources.StringIds.key_developer_category));
            // The check runs only when this page is created, so developer mode turned on from the
            // About page shows the category the next time this page is built.
            if (category != null && !preferences.isDevelopmentEnabled()) {
                ps.removePreference(category);
            }
        }
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        addPreferencesFromResource(AppResources.XmlIds.preferences_general);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // serviceConnection is set in onCreate, so it is never null by the time onDestroy runs.
        serviceConnection.unbind();
    }

    @Override
    public void onStart() {
        super.onStart();
        // requireActivity throws if the fragment is detached, rather than returning null.
        ActionBar bar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setTitle(AppResources.StringIds.general_title);
        }
    }

    /**
     * The binder is cast to AppService.LocalBinder, so AppService must return that type from its
     * binding.
     */
    static class AppServiceConnection implements ServiceConnection {
        /**
         * The same context must serve both bindService and unbindService, so it is held here.
         */
        private final Context context;
        /**
         * Last value requested while no service was connected; null means nothing is waiting.
         */
        private Boolean pendingDevBackend;
        private AppService service;

        public AppServiceConnection(@NonNull Context context) {
            this.context = context;
        }

        public AppServiceConnection bind() {
            // BIND_AUTO_CREATE creates the service if needed, as long as this binding exists.
            context.bindService(
                    new Intent(context, AppService.class),
                    this,
                    Context.BIND_AUTO_CREATE
            );
            return this;
        }

        public AppServiceConnection unbind() {
            // The service reference is dropped at once, so any later setDevBackend call only
            // stores its value.
            context.unbindService(this);
            service = null;
            return this;
        }

        // Kept pending until the service is connected
        public void setDevBackend(Boolean enabled) {
            // The newest call wins: values set before connection overwrite each other, and only
            // the last one is sent.
            pendingDevBackend = enabled;
            AppService service = this.service;
            if (service != null) {
                service.setQaEnvironment(pendingDevBackend);
                // The held value is cleared after sending, so a later connection does not send it
                // a second time.
                pendingDevBackend = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((AppService.LocalBinder) binder).getService();
            if (pendingDevBackend != null) {
                // Re-entering setDevBackend now that service is set sends the held value and
                // clears it.
                setDevBackend(pendingDevBackend);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, new values are held again until the service reconnects.
            service = null;
        }
    }


}
