/*
 * Inflates the share dialog's layout, optionally into a parent, and caches its message text and
 * its close and share buttons for the caller to wire up.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.R;

/**
 * View binding for layout/dialog_share.xml.
 */
public final class DialogShareBinding {
    private final View rootView;
    public final TextView messageText;
    public final View closeButton;
    public final View shareButton;

    private DialogShareBinding(View rootView) {
        this.rootView = rootView;
        messageText = rootView.findViewById(R.id.message_text);
        closeButton = rootView.findViewById(R.id.close_button);
        shareButton = rootView.findViewById(R.id.share_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static DialogShareBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true and parent is non-null, inflate returns parent. getRoot then
        // gives the parent, and the lookups search all of it.
        return new DialogShareBinding(inflater.inflate(R.layout.dialog_share, parent, attachToParent));
    }
}
