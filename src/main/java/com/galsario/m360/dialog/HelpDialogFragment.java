/*
 * Shows a title-less help dialog with its assist section made visible and an underlined link text
 * that opens a web page in an external activity. If no activity can handle the page, the failure
 * is only logged and the dialog stays open.
 */
package com.galsario.m360.dialog;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galsario.m360.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpDialogFragment extends DialogFragment {
    public static final String TAG = "DIALOG_HELP";

    private static final Logger log = LoggerFactory.getLogger("ST-M360");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");

        // The style must be set in onCreate, before the dialog window is built, for the no-title
        // flag and theme to apply.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.StyleDialog);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final databinding.HelpBinding binding = databinding.HelpBinding.inflate(inflater, container, false);
        binding.assistLayout.setVisibility(View.VISIBLE);

        // Adds the underline flag to the existing paint flags rather than replacing them.
        binding.linkText.setPaintFlags(binding.linkText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        binding.linkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.product.example/assist"));
                // The opened page is not kept in the back stack once the user leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    log.warn("Failed to start activity - {}", e.getMessage());
                }
            }
        });

        return binding.getRoot();
    }
}
