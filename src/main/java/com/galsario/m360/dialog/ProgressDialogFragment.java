/*
 * Shows a non-cancelable progress dialog whose text comes from the "message" argument. A negative
 * button labelled by the "NegativeButton" argument is added only when that label is non-empty and
 * a negative listener was set before the dialog was built; a cancel listener is forwarded from
 * onCancel.
 */
package com.galsario.m360.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialogFragment extends DialogFragment {
    public static final String TAG = "ProgressDialogFragment";

    private final Logger log = LoggerFactory.getLogger("ST-M360");
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnCancelListener cancelListener;

    public void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
    }

    /**
     * Because onCreateDialog makes the fragment non-cancelable, back presses and outside touches
     * don't reach here; only an explicit cancel of the dialog does.
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if (cancelListener != null) {
            cancelListener.onCancel(dialogInterface);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        log.trace("");
    }

    @Override
    public void onResume() {
        super.onResume();
        log.trace("");
    }

    @Override
    public void onStart() {
        super.onStart();
        log.trace("");
    }

    @Override
    public void onStop() {
        super.onStop();
        log.trace("");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Without arguments both values are null, giving empty text and no button.
        final String message = (args != null) ? args.getString("message") : null;
        final String negativeButton = (args != null) ? args.getString("NegativeButton") : null;

        final databinding.ProgressBinding binding = databinding.ProgressBinding.inflate(getLayoutInflater());
        binding.messageText.setText(message);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setView(binding.getRoot())
                .create();

        // Set here too, so the dialog is non-cancelable even when the caller didn't ask for it.
        setCancelable(false);
        // Example: a "Cancel" label with no listener still shows no button.
        if (!TextUtils.isEmpty(negativeButton) && (negativeListener != null)) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButton, negativeListener);
        }
        return dialog;
    }
}
