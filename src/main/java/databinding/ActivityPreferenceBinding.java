/*
 * Inflates the preference screen with no parent and keeps its toolbar and the content view found
 * by id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.galsario.m360.R;

/**
 * View binding for layout/activity_preference.xml.
 */
public final class ActivityPreferenceBinding {
    private final View rootView;
    public final Toolbar toolbar;
    public final View content;

    private ActivityPreferenceBinding(View rootView) {
        this.rootView = rootView;
        toolbar = rootView.findViewById(R.id.toolbar);
        content = rootView.findViewById(R.id.content);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityPreferenceBinding inflate(LayoutInflater inflater) {
        // Passing null and false makes inflate return the inflated root itself, which getRoot
        // later hands out.
        return new ActivityPreferenceBinding(inflater.inflate(R.layout.activity_preference, null, false));
    }
}
