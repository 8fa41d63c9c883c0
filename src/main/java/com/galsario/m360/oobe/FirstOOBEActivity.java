/*
 * Runs the first-launch onboarding as a three-page swipe pager: intro, features, then terms. A row
 * of indicator views, one per page, marks the selected page through PageChangeListener. Back moves
 * to the previous page, or closes the activity on the first page. On the terms page, Accept clears
 * the first-run flag and opens MainActivity, and both Accept and Decline finish the activity. The
 * tracking checkbox writes its preference as soon as the user changes it.
 */
package com.galsario.m360.oobe;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.galsario.m360.AppResources;
import com.galsario.m360.MainActivity;
import com.galsario.m360.preference.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import databinding.ActivityFirstOobeBinding;
import databinding.FragmentOobeFeatureBinding;
import databinding.FragmentOobeIntroBinding;
import databinding.FragmentOobeTermsBinding;

public class FirstOOBEActivity extends AppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger("ST-M360");
    private static final boolean DEBUG_FLAG = false;
    private ActivityFirstOobeBinding binding;

    private final List<View> indicators = new ArrayList<>();
    private ViewPager2.OnPageChangeCallback pageChangeListener;
    private PagerAdapter pagerAdapter;

    /**
     * The two-argument Html.fromHtml exists from API 24; older devices use the one-argument form.
     */
    private static CharSequence toHtml(String html) {
        if (Build.VERSION.SDK_INT >= 24) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    private void enterFullScreen() {
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Clearing the list and the layout first stops repeated calls from adding duplicates. Margins
     * are in pixels. The row is hidden when there are fewer than 2 pages, and with this adapter's
     * 3 pages it is shown.
     */
    private void setupIndicators() {
        indicators.clear();
        binding.indicatorLayout.removeAllViews();
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = 2;
        params.rightMargin = 2;
        params.gravity = Gravity.CENTER;

        for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
            final ImageView iv = new ImageView(this);
            iv.setImageResource(AppResources.DrawableIds.page_indicator);
            indicators.add(iv);
            binding.indicatorLayout.addView(iv, params);
        }

        binding.indicatorLayout.setVisibility(pagerAdapter.getItemCount() < 2 ? View.GONE : View.VISIBLE);
        selectIndicator(0);
    }

    /**
     * Disables every indicator, then enables only the selected one. An out-of-range position is
     * logged, and all indicators stay disabled.
     */
    private void selectIndicator(int position) {
        for (View pipView : indicators) {
            pipView.setEnabled(false);
        }

        try {
            indicators.get(position).setEnabled(true);
        } catch (IndexOutOfBoundsException e) {
            LOG.error("Find indicator failed", e);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityFirstOobeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayUseLogoEnabled(true);
            ab.setLogo(AppResources.DrawableIds.home_as_up);
        }

        // Keep the bottom panel above the system bars
        ViewCompat.setOnApplyWindowInsetsListener(binding.bottomPanel, (v, windowInsets) -> {
            final Insets barInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.bottomMargin = barInsets.bottom;
            v.setLayoutParams(mlp);

            return WindowInsetsCompat.CONSUMED;
        });

        pageChangeListener = new PageChangeListener();
        // The adapter must be set before setupIndicators, because setupIndicators reads
        // getItemCount.
        pagerAdapter = new PagerAdapter(this);
        binding.viewPager.setAdapter(pagerAdapter);
        binding.viewPager.registerOnPageChangeCallback(pageChangeListener);

        setupIndicators();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // On page 0, back finishes the activity; otherwise it goes one page back, for
                // example from 2 to 1.
                if (binding.viewPager.getCurrentItem() == 0) {
                    finish();
                } else {
                    binding.viewPager.setCurrentItem(binding.viewPager.getCurrentItem() - 1);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the callback registered in onCreate.
        binding.viewPager.unregisterOnPageChangeCallback(pageChangeListener);
    }

    private static class PagerAdapter extends FragmentStateAdapter {
        public PagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        /**
         * Positions outside 0 to 2 return null; getItemCount keeps the pager within that range.
         */
        @Override
        public Fragment createFragment(int position) {
            Fragment fragmentRet = null;
            switch (position) {
                case 0: // Intro
                    fragmentRet = new IntroFragment();
                    break;
                case 1: // Feature
                    fragmentRet = new FeatureFragment();
                    break;
                case 2: // terms of use
                    fragmentRet = new TermsFragment();
                    break;
            }
            return fragmentRet;
        }

        @Override
        public int getItemCount() {
            // This count must match the cases in createFragment, and it also sets how many
            // indicators are built.
            return 3;
        }
    }

    public static class IntroFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final FragmentOobeIntroBinding binding = FragmentOobeIntroBinding.inflate(inflater, container, false);

            // The app name is wrapped in bold black font markup and used as the format argument.
            // The whole string is then parsed as HTML.
            CharSequence title = toHtml(getString(
                    AppResources.StringIds.oobe_intro_title,
                    "<font color='#000000'><b>" + getString(AppResources.StringIds.app_name) + "</b></font>"));

            // Defaults to the touch hint. Either a television UI mode or the lack of a touchscreen
            // switches it to the remote hint.
            int keyboardHint = AppResources.StringIds.oobe_hint_touch;
            UiModeManager modeManager = (UiModeManager) getActivity().getSystemService(Context.UI_MODE_SERVICE);

            if (modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                keyboardHint = AppResources.StringIds.oobe_hint_remote;
            }

            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
                keyboardHint = AppResources.StringIds.oobe_hint_remote;
            }

            CharSequence hint = toHtml(getString(
                    AppResources.StringIds.oobe_intro_hint,
                    "<font color='#74706A'><b><i>" + getString(keyboardHint) + "</i></b></font>"));
            binding.titleText.setText(title);
            binding.hintText.setText(hint);

            return binding.getRoot();
        }
    }

    public static class FeatureFragment extends Fragment {

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final FragmentOobeFeatureBinding binding = FragmentOobeFeatureBinding.inflate(inflater, container, false);

            // The highlight text is wrapped in red font markup and passed as the second format
            // argument, after the app name.
            final String colorAlert = "<font color='#E75042'>" + getString(AppResources.StringIds.oobe_feature_highlight) + "</font>";

            // oobe_feature_text takes two format arguments: the app name, then the highlighted
            // text.
            CharSequence featureText = toHtml(getString(AppResources.StringIds.oobe_feature_text,
                    getString(AppResources.StringIds.app_name),
                    colorAlert));

            binding.featureText.setText(featureText);

            return binding.getRoot();
        }
    }

    public static class TermsFragment extends Fragment {
        private FragmentOobeTermsBinding binding;

        private final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only Accept clears the flag and starts MainActivity. Both buttons then finish
                // the host activity.
                if (v.getId() == AppResources.ViewIds.accept_button) {
                    (new AppPreferences(getActivity())).setFirstRun(false);
                    final Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

                // getActivity() returns null when the fragment is detached; the resulting
                // NullPointerException is logged.
                try {
                    getActivity().finish();
                } catch (NullPointerException e) {
                    LOG.warn("Failed to finish activity - {}", e.getMessage());
                }
            }
        };


        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            binding = FragmentOobeTermsBinding.inflate(inflater, container, false);
            // Draws the whole page, including the WebView, in a software layer.
            binding.getRoot().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            binding.termsWebView.getSettings().setDefaultFontSize(12);
            binding.termsWebView.setBackgroundColor(Color.TRANSPARENT);
            // Loads a text file bundled in the app's assets.
            binding.termsWebView.loadUrl("file:///android_asset/terms_of_use.txt");

            // The box is checked before the listener is attached, so this default writes no
            // preference. Only a later user change is saved.
            binding.trackingCheckBox.setChecked(true);
            binding.trackingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    (new AppPreferences(getActivity())).setTrackingEnabled(isChecked);
                }
            });

            binding.declineButton.setOnClickListener(clickListener);
            binding.acceptButton.setOnClickListener(clickListener);

            return binding.getRoot();
        }

        @Override
        public void onStart() {
            super.onStart();

            // Gives the Accept button focus each time the fragment starts.
            binding.acceptButton.requestFocus();
        }
    }

    private class PageChangeListener extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Only selection changes update the indicators; scroll events are ignored.
            selectIndicator(position);
        }
    }
}
