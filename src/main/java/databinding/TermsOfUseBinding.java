/*
 * Inflates the terms-of-use layout and keeps its web view. It shares the web_view id with the
 * acknowledgement layout, but it resolves that id against its own root only.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galsario.m360.R;

/**
 * View binding for layout/terms_of_use.xml.
 */
public final class TermsOfUseBinding {
    private final View rootView;
    public final WebView webView;

    private TermsOfUseBinding(View rootView) {
        this.rootView = rootView;
        webView = rootView.findViewById(R.id.web_view);
    }

    public View getRoot() {
        return rootView;
    }

    public static TermsOfUseBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new TermsOfUseBinding(inflater.inflate(R.layout.terms_of_use, parent, attachToParent));
    }
}
