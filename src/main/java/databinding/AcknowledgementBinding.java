/*
 * Wraps an inflated acknowledgement layout and keeps a direct reference to its web view. The view
 * is looked up once, at construction, so callers read a field instead of searching the view tree.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsario.m360.R;

/**
 * View binding for layout/acknowledgement.xml.
 */
public final class AcknowledgementBinding {
    private final View rootView;
    public final WebView webView;

    private AcknowledgementBinding(View rootView) {
        this.rootView = rootView;
        // findViewById returns null when the layout has no view with this id, so webView can be
        // null.
        webView = rootView.findViewById(R.id.web_view);
    }

    public View getRoot() {
        return rootView;
    }

    public static AcknowledgementBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new AcknowledgementBinding(inflater.inflate(R.layout.acknowledgement, parent, attachToParent));
    }
}
