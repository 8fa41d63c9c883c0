/*
 * Inflates the first-run intro page and caches its title and hint text views, which are looked up
 * once in the constructor.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.R;

/**
 * View binding for layout/fragment_oobe_intro.xml.
 */
public final class FragmentOobeIntroBinding {
    private final View rootView;
    public final TextView titleText;
    public final TextView hintText;

    private FragmentOobeIntroBinding(View rootView) {
        this.rootView = rootView;
        titleText = rootView.findViewById(R.id.title_text);
        hintText = rootView.findViewById(R.id.hint_text);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentOobeIntroBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Whatever inflate returns becomes rootView, and both lookups run against it. Both fields
        // are null if that tree lacks the ids.
        return new FragmentOobeIntroBinding(inflater.inflate(R.layout.fragment_oobe_intro, parent, attachToParent));
    }
}
