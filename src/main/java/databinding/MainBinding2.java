package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsario.m360.R;

/**
 * View binding for layout/main2.xml.
 */
public final class MainBinding2 {
    private final View rootView;
    public final TextView uptimeText;
    public final TextView nameText;
    public final View minimizeButton;
    public final View stopButton;
    public final View helpButton;

    private MainBinding2(View rootView) {
        this.rootView = rootView;
        uptimeText = rootView.findViewById(R.id.uptime_text);
        nameText = rootView.findViewById(R.id.name_text);
        minimizeButton = rootView.findViewById(R.id.minimize_button);
        stopButton = rootView.findViewById(R.id.stop_button);
        helpButton = rootView.findViewById(R.id.help_button);
    }

    public View getRoot() {
        return rootView;
    }

    public static MainBinding2 inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new MainBinding2(inflater.inflate(R.layout.main2, parent, attachToParent));
    }
}
