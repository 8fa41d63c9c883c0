/*
 * Inflates the main list screen and caches every view its host works with. These are a progress
 * view, an expanding header layout, the recent and device lists with their headers, an empty-state
 * stub, the assist button and the address row. All lookups happen once, in the constructor, so
 * views added to the tree later are not reflected here.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TextView;

import com.galsario.m360.R;
import com.galsario.m360.StickyLinearLayout;

/**
 * View binding for layout/main.xml.
 */
public final class MainBinding {
    private final View rootView;
    public final View progressView;
    public final StickyLinearLayout expandLayout;
    public final View header;
    public final ListView recentList;
    public final View recentTitle;
    public final View recentHeader;
    public final ListView deviceList;
    /**
     * Inflating a ViewStub replaces it in its parent with the inflated layout. After that, this
     * reference is no longer in the tree, and views from the stub's layout must be looked up
     * afresh.
     */
    public final ViewStub emptyStub;
    public final View assistButton;
    public final TextView addressText;
    public final View addressContainer;

    private MainBinding(View rootView) {
        this.rootView = rootView;
        progressView = rootView.findViewById(R.id.progress_view);
        expandLayout = rootView.findViewById(R.id.expand_layout);
        header = rootView.findViewById(R.id.header);
        recentList = rootView.findViewById(R.id.recent_list);
        recentTitle = rootView.findViewById(R.id.recent_title);
        recentHeader = rootView.findViewById(R.id.recent_header);
        deviceList = rootView.findViewById(R.id.device_list);
        emptyStub = rootView.findViewById(R.id.empty_stub);
        assistButton = rootView.findViewById(R.id.assist_button);
        // The address text and its container are separate fields, so the container can be hidden
        // as a whole while the text is set independently.
        addressText = rootView.findViewById(R.id.address_text);
        addressContainer = rootView.findViewById(R.id.address_container);
    }

    public View getRoot() {
        return rootView;
    }

    public static MainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new MainBinding(inflater.inflate(R.layout.main, parent, attachToParent));
    }
}
