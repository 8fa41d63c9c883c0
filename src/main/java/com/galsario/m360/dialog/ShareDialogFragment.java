/*
 * Shows a dialog that invites the user to share the app, and offers a static helper that does the
 * sharing. Each button in the dialog turns the share-enabled preference off before the dialog
 * closes. The share button also calls shareApp. shareApp builds a plain-text send intent with the
 * app name and a store link, then opens the system chooser for it. If launching fails, the failure
 * is logged rather than thrown.
 */
package com.galsario.m360.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galsario.m360.AppResources;
import com.galsario.m360.M360App;
import com.galsario.m360.preference.AppPreferences;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import databinding.DialogShareBinding;

public class ShareDialogFragment extends DialogFragment {

    private static final Logger LOG = LoggerFactory.getLogger("ST-M360");

    public static final String SHARE_DIALOG_TAG = "DIALOG_SHARE";

    /**
     * The link depends on the store: AMAZON gets the Amazon deep link, and any other value falls
     * to the market link. Both links end with this app's package name.
     */
    private static String getStoreUrl(Context context) {
        final String url;
        switch (M360App.getStore(context)) {
            case AMAZON:
                url = "https://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
                break;
            default:
                url = "https://market.android.com/details?id=" + context.getPackageName();
                break;
        }
        return url;
    }

    public static void shareApp(Context context) {
        final String appTitle = context.getResources().getString(AppResources.StringIds.app_name);
        final String storeUrl = getStoreUrl(context);

        // The share_text resource is formatted with two arguments in this order: app title, then
        // store URL. Locale.US keeps the formatting the same on every device locale.
        final String text = String.format(
                Locale.US,
                context.getString(AppResources.StringIds.share_text),
                appTitle,
                storeUrl);

        final String title = String.format(Locale.US, context.getString(AppResources.StringIds.share_chooser_title), appTitle);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(
                Intent.EXTRA_SUBJECT,
                String.format(Locale.US, context.getString(AppResources.StringIds.share_subject), appTitle));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // FLAG_ACTIVITY_NO_HISTORY keeps the chosen share target out of the back stack once the
        // user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Any exception from startActivity, such as when no app handles the intent, is logged and
        // swallowed, so callers never see a failure.
        try {
            context.startActivity(Intent.createChooser(intent, title));
        } catch (Exception e) {
            LOG.warn("Failed to start activity - {}", e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.trace("");

        // STYLE_NO_TITLE removes the title bar, and dialog_style supplies the dialog theme.
        setStyle(STYLE_NO_TITLE, AppResources.StyleIds.dialog_style);
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.trace("");

        DialogShareBinding binding = DialogShareBinding.inflate(inflater, container, false);

        // Both click listeners below use this one preferences object.
        final AppPreferences prefs = new AppPreferences(getActivity());

        binding.messageText.setText(getString(
                AppResources.StringIds.share_dialog_message,
                getString(AppResources.StringIds.app_name)));

        binding.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.trace("closing dialog without sharing");
                // Both buttons turn the share flag off, so closing without sharing has the same
                // effect on the preference as sharing.
                prefs.setShareEnabled(false);
                dismiss();
            }
        });

        binding.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LOG.trace("closing dialog with share");
                prefs.setShareEnabled(false);
                // shareApp runs before dismiss(), while getDialog() still returns the dialog that
                // is showing.
                shareApp(getDialog().getContext());
                dismiss();
            }
        });

        return binding.getRoot();
    }

}
