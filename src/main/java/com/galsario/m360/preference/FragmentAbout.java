/*
 * Builds the About settings page from the preferences_about XML and wires two of its entries. The
 * version entry shows a formatted version string and counts rapid taps to switch developer mode on
 * through AppPreferences. The privacy entry opens a web page in another app, or is removed when no
 * installed app can show it. onCreatePreferences loads the XML, and onCreate relies on that having
 * run inside super.onCreate before it looks entries up. The two nested fragments show bundled HTML
 * pages in a WebView and set the action bar title.
 */
package com.galsario.m360.preference;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.galsario.m360.AppResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import databinding.AcknowledgementBinding;
import databinding.TermsOfUseBinding;

@Keep
public class FragmentAbout extends PreferenceFragmentCompat {
    private static final Logger sLogger = LoggerFactory.getLogger("ST-M360");

    private static final String KEY_ABOUT_VERSION = "preference_about_version";
    private static final String KEY_ABOUT_PRIVACY = "preference_privacy_policy";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // PreferenceFragmentCompat.onCreate calls onCreatePreferences, so the preference screen
        // exists only after this line; looking entries up before it would find nothing.
        super.onCreate(savedInstanceState);
        // The tap listener below reads and writes developer mode through this instance, which is
        // bound to the host activity.
        final AppPreferences prefs = new AppPreferences(getActivity());
        // Any exception while wiring the entries is logged and swallowed, leaving the page shown
        // with whatever was set up before the failure.
        try {
            {
                Preference pref = getPreferenceScreen().findPreference(KEY_ABOUT_VERSION);
                if (pref != null) {
                    pref.setSummary(getResources().getString(AppResources.StringIds.about_version_format, "1.1.8.1"));
                    // Ten quick taps in a row on the version turn on developer mode
                    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        // This state lives as long as this listener, so a recreated fragment
                        // starts counting again from zero.
                        private int tapCount;
                        private long lastTapTime;
                        private Toast toast;

                        @Override
                        public boolean onPreferenceClick(@NonNull Preference pref) {
                            // A tap counts as continuous when it comes within the jump-tap timeout
                            // of the previous one. The very first tap compares against time zero,
                            // so it is never continuous and starts the count at 1.
                            boolean isContinuous = (System.currentTimeMillis() - lastTapTime) < ViewConfiguration.getJumpTapTimeout();
                            lastTapTime = System.currentTimeMillis();
                            if (isContinuous) {
                                tapCount += 1;
                                if (toast != null) {
                                    // The previous toast is cancelled so that repeated taps
                                    // replace the message instead of queueing one toast per tap.
                                    toast.cancel();
                                }
                                // Example: nine quick taps give counts 1 to 9 with no effect, and
                                // the tenth reaches 10 and turns developer mode on. Once the mode
                                // is on, every quick tap after the first shows the message again.
                                // A pause longer than the timeout resets the count to 1.
                                if (tapCount >= 10 || prefs.isDevelopmentEnabled()) {
                                    toast = Toast.makeText(
                                            getActivity(),
                                            getResources().getString(AppResources.StringIds.developer_mode_on),
                                            Toast.LENGTH_SHORT);
                                    toast.show();
                                    prefs.setDevelopmentEnabled(true);
                                }
                            } else {
                                tapCount = 1;
                            }
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
                }
            }

            {
                Preference pref = getPreferenceScreen().findPreference(KEY_ABOUT_PRIVACY);
                if (pref != null) {
                    // NO_HISTORY keeps the opened page out of the back stack once the user leaves
                    // it.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/home/privacy"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    // The click handler is attached only if some installed app can view the link;
                    // otherwise the entry is removed rather than left as a dead link.
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(@NonNull Preference preference) {
                                try {
                                    // Launching can still fail after the resolve check; the error
                                    // is only logged, and the click still counts as handled.
                                    startActivity(intent);
                                } catch (Exception e) {
                                    sLogger.warn("Failed to start activity - {}", e.getMessage());
                                }
                                return true;
                            }
                        });
                    } else {
                        getPreferenceScreen().removePreference(pref);
                    }
                }
            }
        } catch (Exception e) {
            sLogger.warn("Failed - {}", e.getMessage());
        }
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        addPreferencesFromResource(AppResources.XmlIds.preferences_about);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The host activity shares one action bar among its pages, so each page resets the title
        // when it starts; the cast requires an AppCompatActivity host.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(AppResources.StringIds.about_title);
        }
    }

    @Keep
    public static class TermsOfUseFragment extends Fragment {
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TermsOfUseBinding binding = TermsOfUseBinding.inflate(inflater, container, false);
            // The page root gets a software layer, the WebView a default font size of 12 and a
            // fully transparent background, so the page shows over the layout's own background.
            binding.getRoot().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            binding.webView.getSettings().setDefaultFontSize(12);
            binding.webView.setBackgroundColor(0);
            // The page is read from the app's bundled assets folder.
            binding.webView.loadUrl("file:///android_asset/terms_of_use.html");

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(AppResources.StringIds.terms_of_use_title);
            }
            return binding.getRoot();
        }
    }

    @Keep
    public static class AcknowledgementFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Same setup as the terms page, differing only in the asset loaded and the title set.
            AcknowledgementBinding binding = AcknowledgementBinding.inflate(inflater, container, false);
            binding.getRoot().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            binding.webView.getSettings().setDefaultFontSize(12);
            binding.webView.setBackgroundColor(0);
            binding.webView.loadUrl("file:///android_asset/acknowledgements.html");

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(AppResources.StringIds.acknowledgement_title);
            }
            return binding.getRoot();
        }
    }
}
