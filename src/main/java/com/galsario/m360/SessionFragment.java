/*
 * Runs the screen shown while a mirroring session is active. onCreate takes the state monitor and
 * session request from the application and binds SessionCallback to the service, while the
 * monitor's listener is attached only between onResume and onPause. A STARTED state begins the
 * uptime ticker and the licence check. STOPPED, the stop button, an unlisted error code or the
 * error dialog's button all leave the screen through stopSession. A Handler on the main looper
 * carries the timed work: the per-second uptime refresh and the delayed upgrade prompt.
 */
package com.galsario.m360;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.m360.dialog.FailedDialogFragment;
import com.galsario.m360.dialog.HelpRequirementDialogFragment;
import com.galsario.m360.dialog.UpgradeDialogFragment;
import com.galsario.m360.security.LicensorClient;
import com.galsario.m360.service.AirplayBean;
import com.galsario.m360.service.M360Service;
import com.galsario.m360.service.ServiceClient;
import com.galsario.m360.service.ServiceStateMonitor;
import com.galsario.m360.service.ServiceTypes;
import databinding.Main2Binding;

public class SessionFragment extends Fragment {
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    public static final String SESSION_TAG = "MainFragmentSession";
    private Main2Binding binding;

    /**
     * Taken once from the monitor in onCreate and used only to fill the name label.
     */
    private AirplayBean sessionInfo;
    private ServiceStateMonitor service;
    private final SessionCallback sessionCallback = new SessionCallback();

    private final MenuProvider menuProvider = new MenuProvider() {
        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
            // Hides the help item in the menu while this provider is registered.
            MenuItem helpMenu = menu.findItem(AppResources.ViewIds.action_help);
            helpMenu.setVisible(false);
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            // Returns true only for the about item, reporting it as handled. Every other item
            // returns false and is left to other menu handlers.
            return menuItem.getItemId() == AppResources.ViewIds.action_about;
        }
    };

    /**
     * Created in onCreate on the main looper. All timed UI work is posted to it.
     */
    private Handler handler;

    private static final int MSG_UPGRADE_DIALOG = 0x01;
    private static final int MSG_UPDATE_TIME = 0x02;
    /**
     * 5 × 60 × 1000 = 300,000 ms. The L suffix keeps the product a long.
     */
    private static final long UPGRADE_DELAY_MS = 5 * 60 * 1000L;
    /**
     * Never reset, so a later STARTED on the same fragment instance does not ask the licensor
     * again.
     */
    private boolean licenseChecked;
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Only the two message codes above are expected. Any other code is logged and still
            // reported as handled.
            switch (message.what) {
                case MSG_UPGRADE_DIALOG:
                    // An IllegalStateException here is swallowed, so the upgrade prompt is
                    // silently skipped.
                    try {
                        UpgradeDialogFragment upgradeDialog = new UpgradeDialogFragment();
                        upgradeDialog.show(getActivity().getSupportFragmentManager(), UpgradeDialogFragment.UPGRADE_DIALOG_TAG);
                    } catch (IllegalStateException e) {
                    }
                    break;
                case MSG_UPDATE_TIME:
                    // The uptime comes from the service monitor and is shown as hours, minutes and
                    // seconds through TimeFormatter.
                    long up = service.getUptimeMillis();
                    binding.uptimeText.setText(getResources().getString(AppResources.StringIds.session_uptime, TimeFormatter.formatDuration(up)));
                    // Re-posts itself every second, so the uptime label keeps ticking until
                    // STOPPED or onDestroy removes MSG_UPDATE_TIME. Each extra MSG_UPDATE_TIME
                    // that is sent starts a second loop.
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
                    break;
                default:
                    log.warn("Unsupported UI event {}", message.what);
                    break;
            }
            return true;
        }
    };

    /**
     * Once per session screen, asks the licensor app to verify the base feature. Unless it does,
     * the upgrade prompt is posted for the 5 minutes its message names; STOPPED drops it.
     */
    private void checkLicense() {
        // The flag is set before the bind starts, so a second call while the bind is still
        // unanswered also returns here.
        if (licenseChecked) {
            return;
        }
        licenseChecked = true;
        // Both the bind and the verify answers arrive as callbacks. A failed bind and a negative
        // verify lead to the same delayed prompt. The verifier is unbound after any verify answer,
        // whichever way it went.
        new LicensorClient().bind(getActivity(), (client, bound) -> {
            if (!bound) {
                handler.sendEmptyMessageDelayed(MSG_UPGRADE_DIALOG, UPGRADE_DELAY_MS);
                return;
            }
            client.verify(LicensorClient.FEATURE_BASE, (verifier, feature, valid) -> {
                if (!valid) {
                    handler.sendEmptyMessageDelayed(MSG_UPGRADE_DIALOG, UPGRADE_DELAY_MS);
                }
                verifier.unbind();
            });
        });
    }

    /**
     * Failures are logged rather than thrown, so error and state paths can call this at any time.
     */
    private void stopSession() {
        try {
            // Pops the top entry of the activity's back stack. The pop is queued and runs after
            // this call returns.
            getActivity().getSupportFragmentManager().popBackStack();
        } catch (Exception e) {
            log.warn("Failed to - {}", e.getMessage());
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == AppResources.ViewIds.minimize_button) {
                log.info("Minimize UI");
                // A HOME intent sends the user to the launcher without stopping the session.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
            } else if (view.getId() == AppResources.ViewIds.stop_button) {
                log.info("Stop session");
                // requestStop() runs before stopSession(). If the service is not bound yet, the
                // stop stays pending and is sent from onRemoteConnected.
                sessionCallback.requestStop();
                stopSession();
            }
        }
    };
    private final ServiceStateMonitor.StateListener serviceListener = new ServiceStateMonitor.StateListener() {
        @Override
        public void onStatus(ServiceTypes.ServiceState state) {
            // Only STOPPED and STARTED are handled. Every other state is ignored, and
            // onStateChanged does nothing.
            switch (state) {
                case STOPPED:
                    // Both pending UI messages are dropped so the uptime loop and the upgrade
                    // dialog do not fire after the session ends.
                    handler.removeMessages(MSG_UPGRADE_DIALOG);
                    handler.removeMessages(MSG_UPDATE_TIME);
                    stopSession();
                    break;
                case STARTED:
                    // Starts the once-per-second uptime loop.
                    handler.sendEmptyMessage(MSG_UPDATE_TIME);
                    checkLicense();
                    break;
            }
        }

        @Override
        public void onStateChanged(ServiceTypes.ServiceState state, int code) {
        }

        @Override
        public void onCodeChanged(int code) {
            // showError works with fragment transactions and views, so it is posted to the UI
            // thread rather than run on whichever thread calls onCodeChanged.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showError(code);
                }
            });
        }
    };

    /**
     * Static and package-private, so it holds no fragment state and does not depend on the
     * fragment's lifecycle.
     */
    static class TimeFormatter {
        public static String formatDuration(long millis) {
            // Zero and negative durations both show "00:00:00".
            if (0 < millis) {
                // Adding 500 rounds to the nearest second: 1,499 ms gives 1 s and 1,500 ms gives 2
                // s. 3,723,499 ms gives 3,723 s, shown as "01:02:03".
                long sec = (millis + 500) / 1000;
                // Hours do not wrap at 24, so 90,000,000 ms is shown as "25:00:00".
                long hrs = sec / 3600;
                long min = (sec / 60) % 60;
                sec = sec % 60;
                // Locale.US keeps the digits ASCII whatever the device locale.
                return String.format(Locale.US, "%02d:%02d:%02d", hrs, min, sec);
            } else {
                return "00:00:00";
            }
        }
    }

    private void showError(int code) {
        // Each listed code either shows a dialog or is ignored. 0, -1, -4 and -6 show nothing, and
        // any unlisted code ends the session.
        switch (code) {
            case 0:
                break;
            case -7:
                // Codes -7 and -3 share the pairing-failed title but carry different messages.
                showErrorDialog(getString(AppResources.StringIds.pairing_failed_title), getString(AppResources.StringIds.pairing_failed_message));
                break;
            case -2:
                showErrorDialog(getString(AppResources.StringIds.pairing_request_title), getString(AppResources.StringIds.pairing_request_message));
                break;
            case -3:
                showErrorDialog(getString(AppResources.StringIds.pairing_failed_title), getString(AppResources.StringIds.pairing_rejected_message));
                break;
            case -5:
                showErrorDialog(getString(AppResources.StringIds.offline_title), getString(AppResources.StringIds.offline_message));
                break;
            case -6:
            case -4:
            case -1:
                break;
            default:
                log.info("Unknown error:{}", code);
                stopSession();
                break;
        }
    }

    /**
     * One instance is shared by every error dialog this fragment creates.
     */
    private final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            stopSession();
        }
    };

    private void showErrorDialog(String title, String content) {
        boolean showFragment = true;
        // Any exception while looking up or showing the dialog is only logged, and the dialog is
        // skipped.
        try {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            DialogFragment existingDialog = (DialogFragment) fragmentManager.findFragmentByTag(FailedDialogFragment.TAG);
            // Only one dialog with this tag is shown at a time. Errors that arrive while it is
            // open are dropped, not queued.
            if (null != existingDialog) {
                showFragment = false;
            }
            if (showFragment) {
                Bundle args = new Bundle();
                args.putString("title", title);
                args.putString("message", content);
                FailedDialogFragment fragmentFailed = new FailedDialogFragment();
                fragmentFailed.setArguments(args);
                // Because the dialog is not cancelable, back presses and outside touches do not
                // dismiss it, so it closes only through its buttons.
                fragmentFailed.setCancelable(false);
                // The negative button ends the session.
                fragmentFailed.setNegativeListener(dialogClickListener);
                fragmentFailed.show(fragmentManager, FailedDialogFragment.TAG);
                // Runs the queued show transaction now, so the dialog can be found by its tag at
                // once. Without this, two errors in quick succession could both pass the null
                // check above and show two dialogs.
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            log.warn("Failed to show dialog - {}", e.getMessage());
        }
    }

    public SessionFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both fields come from the same monitor held by the application. The cast throws if the
        // application is not M360App.
        service = ((M360App) getActivity().getApplication()).getStateMonitor();
        sessionInfo = ((M360App) getActivity().getApplication()).getStateMonitor().getRequest();

        // Paired with the unbind in onDestroy, so the service connection lasts for the fragment's
        // whole life rather than only while it is visible.
        sessionCallback.bind(getActivity());

        // onCreate runs on the main thread, so this handler's messages may update views.
        handler = new Handler(Looper.myLooper(), handlerCallback);

        // Added without a lifecycle owner, so it stays registered until removeMenuProvider in
        // onDestroy.
        requireActivity().addMenuProvider(menuProvider);

        // The cast throws if the host is not MainActivity. That case is only logged and no back
        // handler is set.
        try {
            ((MainActivity) getActivity()).setBackPressListener(new MainActivity.BackPressListener() {
                @Override
                public void onBackPressed() {
                    // Back goes to the home screen and leaves the session running, the same as the
                    // minimize button.
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(home);
                }
            });
        } catch (Exception e) {
            log.warn("Failed to - {}", e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new binding is inflated on each onCreateView, and the click listeners are attached to
        // that new view each time.
        binding = Main2Binding.inflate(inflater, container, false);
        binding.minimizeButton.setOnClickListener(clickListener);
        binding.stopButton.setOnClickListener(clickListener);
        // A new help dialog is shown on every tap. Unlike the error dialog, no check is made here
        // for one already open under its tag.
        binding.helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HelpRequirementDialogFragment reqHelp = new HelpRequirementDialogFragment();
                reqHelp.show(getActivity().getSupportFragmentManager(), HelpRequirementDialogFragment.TAG);
            }
        });
        // sessionInfo is read once in onCreate. A null session leaves the name text as inflated.
        if (null != sessionInfo)
            binding.nameText.setText(sessionInfo.getName());

        return binding.getRoot();
    }

    @Override
    public void onStart() {
        // onStart and onStop only call through to the superclass.
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        sessionCallback.unbind(getActivity());
        // Drops queued messages so no callback uses binding or service after destruction.
        handler.removeMessages(MSG_UPGRADE_DIALOG);
        handler.removeMessages(MSG_UPDATE_TIME);

        requireActivity().removeMenuProvider(menuProvider);

        FragmentActivity a = getActivity();
        // Clears the back listener so the activity no longer calls into this destroyed fragment.
        try {
            ((MainActivity) a).setBackPressListener(null);
        } catch (Exception e) {
            log.warn("Failed to - {}", e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so state changes arrive only while the fragment is
        // resumed.
        service.removeListener(serviceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        service.addListener(serviceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Connects to the session service through ServiceClient and holds a stop request until the
     * remote service is available.
     */
    private class SessionCallback extends ServiceClient {
        /**
         * True from a stop request until stopMirror has been sent. Only the stop button starts
         * such a request.
         */
        private boolean pendingStop = false;

        @Override
        public void onRemoteConnected(M360Service remote) {
            // A null remote leaves any pending stop in place for a later connection.
            if (null != remote) {
                // Replays a stop that was requested before the connection existed.
                if (pendingStop) {
                    requestStop();
                }
            }
        }

        @Override
        public void onRemoteDisconnected(M360Service remote) {
        }

        @Override
        public void onRemoteUnbind(M360Service remote) {
        }

        /**
         * The flag is set first so a call made before remote is set is not lost. It is cleared
         * only after stopMirror has been sent.
         */
        public void requestStop() {
            pendingStop = true;
            if (null != remote) {
                stopMirror("");
                pendingStop = false;
            }
        }
    }
}
