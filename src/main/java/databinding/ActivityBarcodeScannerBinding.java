/*
 * Inflates the barcode-scanner screen without a parent and caches its overlay and hint views for
 * the screen's code to use.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;

import com.galsario.m360.R;
import com.galsario.m360.barcodescanner.GraphicOverlay;

/**
 * View binding for layout/activity_barcode_scanner.xml.
 */
public final class ActivityBarcodeScannerBinding {
    private final View rootView;
    public final GraphicOverlay graphicOverlay;
    public final View scanHint;

    private ActivityBarcodeScannerBinding(View rootView) {
        this.rootView = rootView;
        graphicOverlay = rootView.findViewById(R.id.graphic_overlay);
        scanHint = rootView.findViewById(R.id.scan_hint);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivityBarcodeScannerBinding inflate(LayoutInflater inflater) {
        // With a null parent, the root's layout_ attributes from XML have nothing to build layout
        // params from and are dropped. The root gets its params only when it is added to a
        // container.
        return new ActivityBarcodeScannerBinding(inflater.inflate(R.layout.activity_barcode_scanner, null, false));
    }
}
