/*
 * Shows the Help settings page from the preferences_help XML and provides plain fragments for its
 * sub-pages, each of which sets the action bar title when its view is created. The how-it-works
 * page underlines three text links and routes them all through one click listener, which picks a
 * URL by view id and opens it in another app. The assistant page does the same for a single fixed
 * link. The requirement page reuses the assistant layout but attaches no link handler.
 */
package com.galsario.m360.preference;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.galsario.m360.AppResources;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import databinding.HelpBinding;
import databinding.HowItWorksBinding;

@Keep
public class FragmentHelp extends PreferenceFragmentCompat {
    private static final Logger sLogger = LoggerFactory.getLogger("ST-M360");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        addPreferencesFromResource(AppResources.XmlIds.preferences_help);
    }

    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(AppResources.StringIds.help_title);
        }
    }

    @Keep
    public static class HowItWorksFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            HowItWorksBinding binding = HowItWorksBinding.inflate(inflater, container, false);

            // OR-ing in the underline flag keeps any paint flags already set on each text view.
            binding.amazonLink.setPaintFlags(binding.amazonLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            binding.amazonLink.setOnClickListener(mOnClickListener);
            binding.googlePlayLink.setPaintFlags(binding.googlePlayLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            binding.googlePlayLink.setOnClickListener(mOnClickListener);
            binding.websiteLink.setPaintFlags(binding.websiteLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            binding.websiteLink.setOnClickListener(mOnClickListener);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(AppResources.StringIds.how_it_works_title);
            }

            return binding.getRoot();
        }

        /**
         * This listener is created with the fragment instance, so it is already set when
         * onCreateView assigns it to the links.
         */
        View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = null;
                // Any view id other than the first two falls through to the website link.
                if (view.getId() == AppResources.ViewIds.link_amazon) {
                    uri = Uri.parse("https://www.amazon.com/dp/B00OLMZIZK");
                } else if (view.getId() == AppResources.ViewIds.link_google_play) {
                    uri = Uri.parse("https://play.google.com/store/apps/details?id=com.galsario.m360");
                } else {
                    uri = Uri.parse("https://www.vendor.example/");
                }
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY drops the opened page from the back stack once the user leaves
                    // it; a failed launch is only logged.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        sLogger.warn("Failed to start activity - {}", e.getMessage());
                    }
                }
            }
        };
    }

    @Keep
    public static class AssistantFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            HelpBinding binding = HelpBinding.inflate(inflater, container, false);

            // The same underline and launch steps as the how-it-works links, applied to one fixed
            // URL.
            binding.linkText.setPaintFlags(binding.linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            binding.linkText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse("https://www.vendor.example/assist");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                        sLogger.warn("Failed to start activity - {}", e.getMessage());
                    }
                }
            });

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(AppResources.StringIds.assistant_title);
            }
            return binding.getRoot();
        }
    }

    @Keep
    public static class RequirementFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Same layout as the assistant page, but its link gets no click handler here.
            HelpBinding binding = HelpBinding.inflate(inflater, container, false);

            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(AppResources.StringIds.requirement_title);
            }

            return binding.getRoot();
        }
    }

}
