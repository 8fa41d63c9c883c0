/*
 * Shows a rating prompt with rate, later and never buttons. Rate opens the app's store page, first
 * in a store app and then, if that fails, in a browser. Each button turns the prompt off in
 * AppPreferences and dismisses it; only later also bumps the later factor and sends a copy of the
 * result message.
 */
package com.galsario.m360.dialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galsario.m360.M360App;
import com.galsario.m360.R;
import com.galsario.m360.preference.AppPreferences;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RatingDialogFragment extends DialogFragment {
    public static final String TAG = "DIALOG_RATING";

    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private Message resultMessage;

    /**
     * Fluent setter that returns this so it can be chained before show().
     */
    public RatingDialogFragment withResultMessage(Message msgResult) {
        this.resultMessage = msgResult;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");

        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.StyleDialog);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        log.trace("");

        final databinding.RatingBinding binding = databinding.RatingBinding.inflate(inflater, container, false);

        final String packageName = getActivity().getPackageName();
        // Defaults to the market scheme and the web store page for this package; only the AMAZON
        // store case replaces both, and any other store keeps the defaults.
        String marketUri = "market://details?id=" + packageName;
        String webUri = "https://play.google.com/store/apps/details?id=" + packageName;
        switch (M360App.getStore(getActivity())) {
            case AMAZON:
                marketUri = "amzn://apps/android?p=" + packageName;
                webUri = String.format(Locale.US,
                        "https://www.amazon.com/review/create-review/ref=cm_cr_dp_wr_but_right?ie=UTF8&nodeID=2350149011&asin=%s&store=mobile-apps",
                        "YOUR_ASIN");
                break;
        }

        final Uri storeUri = Uri.parse(marketUri);
        // website is null only for an empty web address, in which case the browser fallback is
        // skipped.
        final Uri website = TextUtils.isEmpty(webUri) ? null : Uri.parse(webUri);
        final AppPreferences appPreferences = new AppPreferences(getActivity());

        binding.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                log.trace("");

                final Intent intent = new Intent(Intent.ACTION_VIEW, storeUri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                boolean success = true;
                try {
                    // A failure here, for example when no app handles the market scheme, switches
                    // to the web address.
                    startActivity(intent);
                } catch (Exception e) {
                    success = false;
                }

                if (!success && website != null) {
                    // setData swaps only the URI, so the no-history flag carries over to the web
                    // attempt.
                    intent.setData(website);
                    try {
                        startActivity(intent);
                        success = true;
                    } catch (Exception e) {
                        log.warn("Failed to start activity - {}", e.getMessage());
                    }
                }
                // Runs whether or not either launch succeeded.
                appPreferences.setRatingEnabled(false);
                RatingDialogFragment.this.dismiss();
            }
        });
        binding.laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                log.trace("");
                appPreferences.incrementRatingLaterFactor();
                appPreferences.setRatingEnabled(false);
                RatingDialogFragment.this.dismiss();

                // Sent after dismissing, as a copy so the template Message itself is not consumed.
                if (null != resultMessage) {
                    Message.obtain(resultMessage).sendToTarget();
                }
            }
        });
        binding.neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                log.trace("");
                // Never and rate only turn the prompt off; they leave the later factor unchanged
                // and send no result message.
                appPreferences.setRatingEnabled(false);
                RatingDialogFragment.this.dismiss();
            }
        });

        return binding.getRoot();
    }
}
