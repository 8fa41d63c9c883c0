/*
 * Asks for a password and reports the outcome through copies of two Message templates: OK sends
 * the positive one with the entered text in obj, while the cancel button or cancelling the dialog
 * sends the negative one. OK stays disabled while the field is empty, and a keyboard action
 * submits only when OK is enabled. Leaving the field empty once focus is gone shows an inline
 * error.
 */
package com.galsario.m360.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.galsario.m360.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasswordDialogFragment extends DialogFragment {
    public static final String TAG = "DIALOG_PASSWORD";

    private final Logger log = LoggerFactory.getLogger("ST-M360");
    /**
     * Templates are copied with Message.obtain on each send, since a sent Message can't be sent
     * again; the copy keeps the template's target and what.
     */
    private Message positiveMessage;
    private Message negativeMessage;
    private databinding.PasswordBinding binding;

    public void setPositiveMessage(Message positiveMessage) {
        this.positiveMessage = positiveMessage;
    }

    public void setNegativeMessage(Message negativeMessage) {
        this.negativeMessage = negativeMessage;
    }

    public PasswordDialogFragment() {
        super();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        log.trace("");
        if (negativeMessage != null) {
            Message.obtain(negativeMessage).sendToTarget();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.StyleDialogInput);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.trace("");
        binding = databinding.PasswordBinding.inflate(inflater, container, false);

        // Sets OK's initial state, disabled for an empty field, before any text change fires.
        updateSubmitState();

        binding.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.trace("");
                if (positiveMessage != null) {
                    Message msg = Message.obtain(positiveMessage);
                    // The password is passed as a String in obj; with no positive template nothing
                    // is sent, but the dialog still closes.
                    msg.obj = binding.passwordInput.getText().toString();
                    msg.sendToTarget();
                }
                PasswordDialogFragment.this.dismiss();
            }
        });
        binding.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log.trace("");
                if (negativeMessage != null) {
                    Message.obtain(negativeMessage).sendToTarget();
                }
                PasswordDialogFragment.this.dismiss();
            }
        });
        binding.passwordInput.setTypeface(Typeface.DEFAULT);
        binding.passwordInput.setOnFocusChangeListener(focusListener);
        // Re-evaluated after every edit so OK tracks whether the field is empty.
        binding.passwordInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                updateSubmitState();
            }
        });
        binding.passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                log.trace("imm:{}", actionId);
                InputMethodManager imm = (InputMethodManager) v.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Clearing focus also triggers the focus listener, which can flag an empty field.
                v.clearFocus();
                // Submits through the OK button's handler while OK is enabled, and its return value
                // is what the editor receives.
                return binding.okButton.isEnabled() && binding.okButton.performClick();
            }
        });

        // Shows the input section and hides the info section of the shared layout.
        binding.inputLayout.setVisibility(View.VISIBLE);
        binding.infoLayout.setVisibility(View.GONE);

        return binding.getRoot();
    }

    /**
     * Acts only when focus is lost and the view's id is password_edit; then an empty text gets the
     * localized empty-password error.
     */
    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            log.trace("");
            if (hasFocus)
                return;

            EditText et = (EditText) v;
            if (et.getId() != R.id.password_edit)
                return;

            final String text = et.getText().toString();
            if (TextUtils.isEmpty(text)) {
                et.setError(et.getResources().getString(R.string.password_empty_error));
            }
        }
    };

    /**
     * OK is enabled for any non-empty text; TextUtils.isEmpty checks length only, so a single
     * space enables it while "" disables it.
     */
    private boolean updateSubmitState() {
        final boolean enableSubmit = !TextUtils.isEmpty(binding.passwordInput.getText().toString());
        binding.okButton.setEnabled(enableSubmit);
        return enableSubmit;
    }
}
