/*
 * Inflates the first-run screen with no parent and resolves its toolbar, bottom panel, indicator
 * row and pager once. Later code reads these fields instead of searching the tree.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.galsario.m360.R;

/**
 * View binding for layout/activity_first_oobe.xml.
 */
public final class ActivityFirstOobeBinding {
    private final View rootView;
    public final Toolbar toolbar;
    public final View bottomPanel;
    public final LinearLayout indicatorLayout;
    public final ViewPager2 viewPager;

    private ActivityFirstOobeBinding(View rootView) {
        this.rootView = rootView;
        // findViewById's generic return is cast to each field's type. An id that belongs to a
        // different widget class therefore fails here with ClassCastException, not at first use.
        toolbar = rootView.findViewById(R.id.toolbar);
        bottomPanel = rootView.findViewById(R.id.bottom_panel);
        indicatorLayout = rootView.findViewById(R.id.indicator_layout);
        viewPager = rootView.findViewById(R.id.view_pager);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityFirstOobeBinding inflate(LayoutInflater inflater) {
        return new ActivityFirstOobeBinding(inflater.inflate(R.layout.activity_first_oobe, null, false));
    }
}
