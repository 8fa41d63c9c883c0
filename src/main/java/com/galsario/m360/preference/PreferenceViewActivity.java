/*
 * Hosts the settings screen: it uses the layout's toolbar as the action bar and puts
 * FragmentGeneral in the fragment container on first creation. It also binds a ServiceClient to
 * the application context from onCreate to onDestroy. When the remote service connects, the client
 * registers a callback that closes the activity once a status report says the service has stopped.
 * The callback is unregistered when the service disconnects.
 */
package com.galsario.m360.preference;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.galsario.m360.AppResources;
import com.galsario.m360.service.IM360Callback;
import com.galsario.m360.service.M360Service;
import com.galsario.m360.service.ServiceClient;
import com.galsario.m360.service.ServiceTypes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import databinding.ActivityPreferenceBinding;

public class PreferenceViewActivity extends AppCompatActivity {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");

    /**
     * Field initializers run at construction, so both this listener and stateListener exist before
     * onCreate binds.
     */
    private final ServiceCallbackListener serviceListener = new ServiceCallbackListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityPreferenceBinding binding = ActivityPreferenceBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Default title, kept until a fragment sets its own in onStart.
            actionBar.setTitle(AppResources.StringIds.general_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Pad the content by the bottom insets and consume them
        ViewCompat.setOnApplyWindowInsetsListener(binding.content, (v, windowInsets) -> {
            // Bottom padding is the larger of the system-bar and display-cutout bottom insets; for
            // example, a 48 px navigation bar gives 48 px. Returning CONSUMED stops child views
            // from applying the same insets again.
            v.setPadding(0, 0, 0, windowInsets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.displayCutout()
            ).bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // After a configuration change, the fragment manager restores the fragment under its tag,
        // so adding a new one would stack a second copy.
        if (getSupportFragmentManager().findFragmentByTag(FragmentGeneral.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(AppResources.ViewIds.fragment_container, new FragmentGeneral(), FragmentGeneral.TAG)
                    .commit();
        }

        // The application context is used here and again in onDestroy, so bind and unbind match.
        serviceListener.bind(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        serviceListener.unbind(getApplicationContext());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow goes through the same back handling as the system back button.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private class ServiceCallbackListener extends ServiceClient {
        @Override
        public void onRemoteConnected(M360Service service) {
            // A null service gives nothing to register with, so the call is ignored.
            if (service == null) {
                return;
            }
            registerServiceCallback(stateListener);
        }

        @Override
        public void onRemoteDisconnected(M360Service service) {
            if (service == null) {
                return;
            }
            unregisterServiceCallback(stateListener);
        }

        @Override
        public void onRemoteUnbind(M360Service service) {
        }
    }

    // Closes the settings once the service has stopped
    private final IM360Callback stateListener = new IM360Callback.Stub() {
        @Override
        public void notifyStatus(int state, int error) {
            // state is taken as an ordinal of ServiceState, and every state other than STOPPED is
            // ignored.
            switch (ServiceTypes.ServiceState.values()[state]) {
                case STOPPED:
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
