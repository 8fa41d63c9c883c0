/*
 * Inflates the help layout and holds its link text and assist layout, each resolved once by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.R;

/**
 * View binding for layout/help.xml.
 */
public final class HelpBinding {
    private final View rootView;
    public final TextView linkText;
    public final View assistLayout;

    private HelpBinding(View rootView) {
        this.rootView = rootView;
        // linkText is typed TextView, so callers can set its text or link handling directly, while
        // assistLayout is a plain View.
        linkText = rootView.findViewById(R.id.link_text);
        assistLayout = rootView.findViewById(R.id.assist_layout);
    }

    public View getRoot() {
        return rootView;
    }

    public static HelpBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new HelpBinding(inflater.inflate(R.layout.help, parent, attachToParent));
    }
}
