/*
 * Inflates the main activity layout without a parent and caches its toolbar and bottom container.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.galsario.m360.R;

/**
 * View binding for layout/activity_main.xml.
 */
public final class ActivityMainBinding {
    private final View rootView;
    public final Toolbar toolbar;
    public final View bottomContainer;

    private ActivityMainBinding(View rootView) {
        this.rootView = rootView;
        // A missing id leaves its field null rather than throwing, so the gap shows only when a
        // caller first uses the field.
        toolbar = rootView.findViewById(R.id.toolbar);
        bottomContainer = rootView.findViewById(R.id.bottom_container);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return new ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false));
    }
}
