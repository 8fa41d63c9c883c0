/*
 * Inflates the password layout and caches its OK and cancel buttons, the password field, and the
 * input and info layouts.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galsario.m360.R;

/**
 * View binding for layout/password.xml.
 */
public final class PasswordBinding {
    private final View rootView;
    /**
     * These two fields are typed Button, so the layout must declare Button or a subclass for these
     * ids, or the constructor throws ClassCastException.
     */
    public final Button okButton;
    public final Button cancelButton;
    public final EditText passwordInput;
    public final View inputLayout;
    public final View infoLayout;

    private PasswordBinding(View rootView) {
        this.rootView = rootView;
        okButton = rootView.findViewById(R.id.ok_button);
        cancelButton = rootView.findViewById(R.id.cancel_button);
        // The field name passwordInput differs from its id, password_edit, so searching for one
        // will not find the other.
        passwordInput = rootView.findViewById(R.id.password_edit);
        inputLayout = rootView.findViewById(R.id.input_layout);
        infoLayout = rootView.findViewById(R.id.info_layout);
    }

    public View getRoot() {
        return rootView;
    }

    public static PasswordBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new PasswordBinding(inflater.inflate(R.layout.password, parent, attachToParent));
    }
}
