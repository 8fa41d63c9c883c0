/*
 * Inflates the mirror-assist screen and caches its scan area, its help, scan and connect buttons,
 * and the code entry field.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galsario.m360.R;

/**
 * View binding for layout/mirror_assist.xml.
 */
public final class MirrorAssistBinding {
    private final View rootView;
    public final View scanLayout;
    public final View helpButton;
    public final View scanButton;
    public final View connectButton;
    public final EditText codeInput;

    private MirrorAssistBinding(View rootView) {
        this.rootView = rootView;
        scanLayout = rootView.findViewById(R.id.scan_layout);
        // The button ids use a btn_ prefix that the field names drop, so btn_scan becomes
        // scanButton. codeInput is typed EditText so its text can be read without a cast.
        helpButton = rootView.findViewById(R.id.btn_help);
        scanButton = rootView.findViewById(R.id.btn_scan);
        connectButton = rootView.findViewById(R.id.btn_connect);
        codeInput = rootView.findViewById(R.id.code_input);
    }

    public View getRoot() {
        return rootView;
    }

    public static MirrorAssistBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new MirrorAssistBinding(inflater.inflate(R.layout.mirror_assist, parent, attachToParent));
    }
}
