/*
 * Shows an error alert titled and worded from the "title" and "message" arguments, with one close
 * button. A negative listener, if set before the dialog is built, serves that button and is also
 * called on cancel, so closing and backing out reach the same code. Without arguments the base
 * dialog is returned instead.
 */
package com.galsario.m360.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.galsario.m360.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FailedDialogFragment extends DialogFragment {
    public static final String TAG = "DialogFragmentFailed";

    private static final Logger log = LoggerFactory.getLogger("ST-M360");
    private DialogInterface.OnClickListener negativeListener;

    /**
     * Sets the shown alert's message text; it does nothing before the dialog exists, because
     * getDialog() is still null then.
     */
    public void setAlertTitle(String title) {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.setMessage(title);
        }
    }

    public void setNegativeListener(DialogInterface.OnClickListener listener) {
        this.negativeListener = listener;
    }

    public void setDialogTitle(String title) {
        getDialog().setTitle(title);
    }

    /**
     * Cancelling by back press or outside touch is reported as a negative click, while the close
     * button dismisses without cancelling, so the listener runs once either way.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (negativeListener != null) {
            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        if (args == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .create();

        if (negativeListener != null) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dlg_button_close),
                    negativeListener);
        } else {
            // An empty listener still yields a working close button, since an alert dismisses
            // itself after any button click.
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dlg_button_close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                }
            });
        }
        return dialog;
    }
}
