/*
 * Inflates the progress layout with no parent and keeps its message text view. The share dialog's
 * layout uses the same message_text id, but each binding searches only its own tree, so the two
 * never collide.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galsario.m360.R;

/**
 * View binding for layout/progress.xml.
 */
public final class ProgressBinding {
    private final View rootView;
    public final TextView messageText;

    private ProgressBinding(View rootView) {
        this.rootView = rootView;
        messageText = rootView.findViewById(R.id.message_text);
    }

    public View getRoot() {
        return rootView;
    }

    public static ProgressBinding inflate(LayoutInflater inflater) {
        return new ProgressBinding(inflater.inflate(R.layout.progress, null, false));
    }
}
