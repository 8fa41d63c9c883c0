/*
 * Inflates the first-run terms page and caches its web view, its tracking check box and its
 * decline and accept buttons.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.galsario.m360.R;

/**
 * View binding for layout/fragment_oobe_terms.xml.
 */
public final class FragmentOobeTermsBinding {
    private final View rootView;
    public final WebView termsWebView;
    public final CheckBox trackingCheckBox;
    public final View declineButton;
    public final View acceptButton;

    private FragmentOobeTermsBinding(View rootView) {
        this.rootView = rootView;
        // Field names are camel-case forms of the snake-case ids, such as terms_web_view becoming
        // termsWebView. The two buttons stay plain Views, so only View calls such as click
        // listeners or visibility are available on them without a cast.
        termsWebView = rootView.findViewById(R.id.terms_web_view);
        trackingCheckBox = rootView.findViewById(R.id.tracking_check_box);
        declineButton = rootView.findViewById(R.id.decline_button);
        acceptButton = rootView.findViewById(R.id.accept_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentOobeTermsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new FragmentOobeTermsBinding(inflater.inflate(R.layout.fragment_oobe_terms, parent, attachToParent));
    }
}
