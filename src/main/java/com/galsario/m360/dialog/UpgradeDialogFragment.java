/*
 * Shows an alert dialog that offers an upgrade. The confirm button opens the store page of the
 * fixed licensor package, in the store that M360App reports for this app. The cancel button only
 * logs. AlertDialog closes itself after either button, so neither listener calls dismiss().
 */
package com.galsario.m360.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.m360.AppResources;
import com.galsario.m360.M360App;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpgradeDialogFragment extends DialogFragment {
    private final Logger LOG = LoggerFactory.getLogger("ST-M360");

    public static final String UPGRADE_DIALOG_TAG = "DIALOG_UPGRADE";

    /**
     * GOOGLE first tries the market: scheme and falls back to the https market page. AMAZON opens
     * the Amazon https deep link. Any other store value does nothing.
     */
    private void openStore() {
        switch (M360App.getStore(getActivity())) {
            case GOOGLE:
                // For Android Market/PlayStore
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "market://details?id="
                                + "com.galsario.m360.licensor"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    // The fallback reuses the first intent, so FLAG_ACTIVITY_NO_HISTORY carries
                    // over and only the data URI changes.
                    try {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(
                                "https://market.android.com/details?id="
                                        + "com.galsario.m360.licensor"));
                        startActivity(intent);
                    } catch (Exception e2) {
                        // The log shows the message of the first failure (e), not the message of
                        // the fallback failure (e2).
                        LOG.warn("Failed to start activity - {}", e.getMessage());
                    }
                }
                break;

            // Has one attempt only; a failure is logged and the dialog simply closes.
            case AMAZON:
                // For Amazon Appstore
                try {
                    Intent amazonIntent = new Intent();
                    amazonIntent.setAction(Intent.ACTION_VIEW);
                    amazonIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    amazonIntent.setData(
                            Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + "com.galsario.m360.licensor"));
                    startActivity(amazonIntent);
                } catch (Exception e) {
                    LOG.warn("Failed to start activity - {}", e.getMessage());
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.trace("");
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The upgrade_message resource is formatted with the integer 5 as its only argument.
        return new AlertDialog.Builder(getActivity())
                .setTitle(AppResources.StringIds.app_name)
                .setMessage(getString(AppResources.StringIds.upgrade_message, 5))
                .setPositiveButton(AppResources.StringIds.upgrade_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.trace("positive button {} selected from dialog", which);
                        openStore();
                    }
                })
                .setNegativeButton(AppResources.StringIds.upgrade_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing else happens here; the dialog dismisses itself after the click.
                        LOG.trace("negative button {} selected from dialog", which);
                    }
                })
                .create();
    }
}
