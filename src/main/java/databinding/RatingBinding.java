/*
 * Inflates the rating prompt and caches its rate, later and never buttons as plain Views found by
 * id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsario.m360.R;

/**
 * View binding for layout/rating.xml.
 */
public final class RatingBinding {
    private final View rootView;
    public final View rateButton;
    public final View laterButton;
    public final View neverButton;

    private RatingBinding(View rootView) {
        this.rootView = rootView;
        // This class sets no listeners or state, so the caller attaches clicks to the three cached
        // buttons.
        rateButton = rootView.findViewById(R.id.rate_button);
        laterButton = rootView.findViewById(R.id.later_button);
        neverButton = rootView.findViewById(R.id.never_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static RatingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new RatingBinding(inflater.inflate(R.layout.rating, parent, attachToParent));
    }
}
