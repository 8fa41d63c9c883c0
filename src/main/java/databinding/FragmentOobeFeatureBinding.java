/*
 * Inflates one first-run feature page, optionally into a parent, and keeps its text view found by
 * id.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.R;

/**
 * View binding for layout/fragment_oobe_feature.xml.
 */
public final class FragmentOobeFeatureBinding {
    private final View rootView;
    public final TextView featureText;

    private FragmentOobeFeatureBinding(View rootView) {
        this.rootView = rootView;
        featureText = rootView.findViewById(R.id.feature_text);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentOobeFeatureBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // If a parent is given but attachToParent is false, the parent only supplies layout params
        // for the root, and the root comes back unattached.
        return new FragmentOobeFeatureBinding(inflater.inflate(R.layout.fragment_oobe_feature, parent, attachToParent));
    }
}
