/*
 * Inflates the main2 layout and caches its uptime and name text views and its minimize, stop and
 * help buttons.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.R;

/**
 * View binding for layout/main2.xml.
 */
public final class Main2Binding {
    private final View rootView;
    public final TextView uptimeText;
    public final TextView nameText;
    public final View minimizeButton;
    public final View stopButton;
    public final View helpButton;

    private Main2Binding(View rootView) {
        this.rootView = rootView;
        // All five lookups run once here. The three buttons are held as plain Views, so changing
        // their widget class in the layout needs no change in this class. The two text fields must
        // stay TextView or a subclass.
        uptimeText = rootView.findViewById(R.id.uptime_text);
        nameText = rootView.findViewById(R.id.name_text);
        minimizeButton = rootView.findViewById(R.id.minimize_button);
        stopButton = rootView.findViewById(R.id.stop_button);
        helpButton = rootView.findViewById(R.id.help_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static Main2Binding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new Main2Binding(inflater.inflate(R.layout.main2, parent, attachToParent));
    }
}
