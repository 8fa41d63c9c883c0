/*
 * Inflates the how-it-works page and caches three link text views.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.R;

/**
 * View binding for layout/how_it_works.xml.
 */
public final class HowItWorksBinding {
    private final View rootView;
    public final TextView amazonLink;
    public final TextView googlePlayLink;
    public final TextView websiteLink;

    private HowItWorksBinding(View rootView) {
        this.rootView = rootView;
        // Two fields swap their ids' word order: link_google_play is read into googlePlayLink, for
        // example. websiteLink keeps website_link's order. Renaming an id in the layout therefore
        // needs the matching line here.
        amazonLink = rootView.findViewById(R.id.link_amazon);
        googlePlayLink = rootView.findViewById(R.id.link_google_play);
        websiteLink = rootView.findViewById(R.id.website_link);
    }

    public View getRoot() {
        return rootView;
    }

    public static HowItWorksBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new HowItWorksBinding(inflater.inflate(R.layout.how_it_works, parent, attachToParent));
    }
}
