/*
 * Inflates the first-activity layout with no parent and holds its root and the one view found by
 * id. That view is null if the layout lacks the id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.galsario.m360.R;

/**
 * View binding for layout/activity_first.xml.
 */
public final class ActivityFirstBinding {
    private final View rootView;
    public final View animatedView;

    private ActivityFirstBinding(View rootView) {
        this.rootView = rootView;
        animatedView = rootView.findViewById(R.id.animated_view);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityFirstBinding inflate(LayoutInflater inflater) {
        return new ActivityFirstBinding(inflater.inflate(R.layout.activity_first, null, false));
    }
}
