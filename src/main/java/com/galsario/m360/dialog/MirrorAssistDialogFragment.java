/*
 * Collects a mirror code, typed in or scanned, and asks the bound service to start a session with
 * it: typed codes go with secure false, scanned ones with secure true. While started it follows
 * the app's connection tracker, showing a non-cancelable progress dialog on STARTED and, on
 * STOPPED, closing progress and then either closing this dialog (with a device) or showing a
 * failure dialog (with an error). Requests made before the service connects are held and replayed
 * on connect.
 */
package com.galsario.m360.dialog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.MainThread;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.galsario.m360.BarcodeScannerActivity;
import com.galsario.m360.M360App;
import com.galsario.m360.R;
import com.galsario.m360.service.AirplayBean;
import com.galsario.m360.service.ConnectionStateTracker;
import com.galsario.m360.service.M360Service;
import com.galsario.m360.service.ServiceClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MirrorAssistDialogFragment extends DialogFragment {
    public static final String TAG = "DIALOG_ASSITANT";

    private final Logger log = LoggerFactory.getLogger("ST-M360");
    /**
     * Saved and restored with the instance state under the key mMsgResult.
     */
    private Message resultMessage;
    /**
     * Set in onCreate; onCreateView hides the scan section when it is false.
     */
    private boolean hasCamera;
    private databinding.MirrorAssistBinding binding;
    /**
     * Taken from the application in onCreate; the listener is attached only between onStart and
     * onStop.
     */
    private ConnectionStateTracker connectionTracker;

    public void setResultMessage(Message resultMessage) {
        this.resultMessage = resultMessage;
    }

    /**
     * UI work is posted to the activity's UI thread, so this callback may be called from any
     * thread; states other than STARTED and STOPPED change nothing.
     */
    private final ConnectionStateTracker.ConnectionListener connectionListener = new ConnectionStateTracker.ConnectionListener() {
        private boolean stopHandled = false;
        @Override
        public void onStateChanged(final ConnectionStateTracker.ConnectionState state, final AirplayBean device, final String error) {
            log.trace("state:{}", state);
            if (state == null)
                return;
            // If the fragment is detached getActivity() is null; the resulting exception is logged
            // rather than thrown back to the tracker.
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        switch (state) {
                            case STARTED:
                                showProgress();
                                break;
                            case STOPPED: {
                                // A STOPPED with neither device nor error leaves all dialogs as
                                // they are; with only an error this dialog stays open for another
                                // attempt.
                                if (device != null) {
                                    log.trace("");
                                    dismissDialog(ProgressDialogFragment.TAG);
                                    stopHandled = true;
                                    MirrorAssistDialogFragment.this.dismiss();
                                } else if (!TextUtils.isEmpty(error)) {
                                    log.trace("");
                                    dismissDialog(ProgressDialogFragment.TAG);
                                    showFailure(error);
                                }
                                break;
                            }
                        }
                    }
                });
            } catch (Exception e) {
                log.warn("Failed - {}", e.getMessage());
            }
        }
    };

    /**
     * Launchers must be registered before the fragment is created, hence a field initializer; a
     * denied permission does nothing.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
        log.trace("granted: {}", granted);
        if (granted) openScanner();
    });

    /**
     * The fragment manager needs a public no-argument constructor to recreate the fragment.
     */
    public MirrorAssistDialogFragment() {
        super();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mMsgResult", resultMessage);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (null != savedInstanceState) {
            // API 33 added the typed getParcelable; older releases use the untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                resultMessage = savedInstanceState.getParcelable("mMsgResult", Message.class);
            } else {
                resultMessage = savedInstanceState.getParcelable("mMsgResult");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.trace("");
        connectionTracker = ((M360App) getActivity().getApplicationContext()).getConnectionTracker();

        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.StyleDialogInput);

        final PackageManager pm = getActivity().getPackageManager();
        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        // Bound here and unbound in onDestroy, so the service link spans the fragment's whole
        // life, not just its visible phase.
        assistCallback.bind(getActivity());
    }

    @MainThread
    private void openScanner() {
        final Intent intent = new Intent(getActivity(), BarcodeScannerActivity.class);
        scanLauncher.launch(intent);
    }

    /**
     * Any returned Intent is treated as a scan and its "result" extra used as the code. Without
     * one, a cancel is silent and any other result code shows the scanner failure message.
     */
    private final ActivityResultLauncher<Intent> scanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        log.trace("");
        final Intent data = result.getData();
        if (data != null) {
            final String serial = data.getStringExtra("result");
            log.trace("data {} remote {}", serial, this.assistCallback.getRemote());
            this.assistCallback.startMirrorAssist(serial, true);
        } else {
            if (result.getResultCode() != Activity.RESULT_CANCELED) {
                showFailure(getString(R.string.scanner_failed));
            }
        }
    });

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Every button first hides the keyboard.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            if (v.getId() == R.id.btn_connect) {
                binding.codeInput.clearFocus();
                // Trimmed, so "  AB12 " is sent as "AB12".
                String serial = binding.codeInput.getText().toString().trim();
                assistCallback.startMirrorAssist(serial, false);
            } else if (v.getId() == R.id.btn_help) {
                final HelpDialogFragment help = new HelpDialogFragment();
                // Uses the activity's fragment manager, so help opens as a separate dialog over
                // this one.
                help.show(getActivity().getSupportFragmentManager(), HelpDialogFragment.TAG);
            } else if (v.getId() == R.id.btn_scan) {
                // From API 23 the camera needs a runtime grant; if it is missing,
                // permissionLauncher requests it and opens the scanner on grant, while older
                // releases open the scanner directly.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                    permissionLauncher.launch(Manifest.permission.CAMERA);
                } else {
                    openScanner();
                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log.trace("");

        binding = databinding.MirrorAssistBinding.inflate(inflater, container, false);
        if (!hasCamera) {
            binding.scanLayout.setVisibility(View.GONE);
        }

        binding.helpButton.setOnClickListener(clickListener);
        binding.scanButton.setOnClickListener(clickListener);
        binding.connectButton.setOnClickListener(clickListener);
        // Any keyboard action goes through the connect button's click so it follows the same path;
        // returning true consumes it.
        binding.codeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                v.clearFocus();
                binding.connectButton.performClick();
                return true;
            }
        });
        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.trace("");
        assistCallback.unbind(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        log.trace("");
    }

    @Override
    public void onResume() {
        super.onResume();
        log.trace("");
    }

    @Override
    public void onStart() {
        super.onStart();
        log.trace("");
        connectionTracker.addListener(connectionListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        log.trace("");
        connectionTracker.removeListener(connectionListener);
    }

    //
    // Mirror service callback
    //
    private final MirrorAssistCallback assistCallback = new MirrorAssistCallback();

    /**
     * Holds at most one pending request; a new one made before the service is ready overwrites the
     * text and secure flag.
     */
    private class MirrorAssistCallback extends ServiceClient {
        private boolean pending = false;
        private String pendingText;
        private boolean pendingSecure;

        @Override
        public void onRemoteConnected(M360Service service) {
            log.trace("");
            if (service == null || !pending) {
                return;
            }
            // Example: connect tapped with AB12 before binding leaves AB12 and false pending; this
            // replays them, and if remote is still null they stay pending.
            startMirrorAssist(pendingText, pendingSecure);
        }

        @Override
        public void onRemoteDisconnected(M360Service service) {
            log.trace("");
        }

        @Override
        public void onRemoteUnbind(M360Service service) {
            log.trace("");
        }

        /**
         * Records the request first; with no remote it waits for onRemoteConnected. Otherwise the
         * session is notified, the code bound, and the pending state cleared even when the remote
         * call throws, so a failed request is not replayed.
         */
        @Override
        public void startMirrorAssist(final String text, final boolean secure) {
            log.trace("text:{} secure:{}", text, secure);
            pending = true;
            pendingText = text;
            pendingSecure = secure;
            if (remote != null) {
                try {
                    mirrorSession.onStarted();
                    remote.bindSession(text, callback, secure);
                } catch (RemoteException e) {
                    log.warn("Failed to start mirror assist - {}", e.getMessage());
                }
                pending = false;
                pendingText = null;
            }
        }
    }

    //
    // UI related
    //

    private void showFailure(String text) {
        log.trace("at trace");
        // An already added failure dialog suppresses a new one, so repeated errors don't stack;
        // "title" and "message" are the keys FailedDialogFragment reads.
        try {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment prev = (DialogFragment) fm.findFragmentByTag(FailedDialogFragment.TAG);
            if (prev != null) {
                log.trace("found existing failure dialog");
                return;
            }
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.device_access_failed_title));
            args.putString("message", text);
            final FailedDialogFragment frag = new FailedDialogFragment();
            frag.setArguments(args);
            frag.setCancelable(true);
            frag.show(fm, FailedDialogFragment.TAG);
            // Executes the show now, so an immediate second call already finds the dialog by tag.
            fm.executePendingTransactions();
        } catch (Exception e) {
            // Failures such as a detached fragment or a transaction after the state was saved are
            // logged, and no dialog appears.
            log.warn("Failed to show alert dialog - {}", e.getMessage());
        }
    }

    private void dismissDialog(String tag) {
        log.trace("");
        try {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment prev = (DialogFragment) fm.findFragmentByTag(tag);
            // dismiss existing dialog
            if (prev != null) {
                prev.dismiss();
                // Completes the removal now so a later lookup of the same tag, as in showProgress,
                // no longer finds it.
                fm.executePendingTransactions();
            }
        } catch (Exception e) {
            log.warn("Failed to dismiss dialog - {}", e.getMessage());
        }
    }

    private void showProgress() {
        try {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment prev = (DialogFragment) fm.findFragmentByTag(ProgressDialogFragment.TAG);
            if (prev != null) {
                log.trace("found existing progress dialog");
                return;
            }
            Bundle args = new Bundle();
            // ProgressDialogFragment reads "message"; with no "NegativeButton" label it shows no
            // button.
            args.putString("message", getString(R.string.is_connecting));
            // show progress
            final ProgressDialogFragment frag = new ProgressDialogFragment();
            frag.setArguments(args);
            // Not cancelable, so the user can't dismiss it; dismissDialog closes it on a STOPPED
            // state carrying a device or an error.
            frag.setCancelable(false);
            frag.show(fm, ProgressDialogFragment.TAG);
            fm.executePendingTransactions();
        } catch (Exception e) {
            log.warn("Failed to show progress dialog - {}", e.getMessage());
        }
    }
}
