/*
 * Shows the requirement layout as a title-less dialog in the shared dialog style.
 */
package com.galsario.m360.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galsario.m360.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpRequirementDialogFragment extends DialogFragment {
    public static final String TAG = "DIALOG_HELP_REQUIREMENT";

    private final Logger log = LoggerFactory.getLogger("ST-M360");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");

        // Set before the dialog is built so the no-title flag and theme take effect.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.StyleDialog);
    }

    @NonNull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the dialog fragment adds the returned view to its window
        // itself.
        return inflater.inflate(R.layout.requirement, container, false);
    }
}
