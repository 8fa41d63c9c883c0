/*
 * Drives the receiver-picking screen: it lists receivers found by discovery next to a short list
 * of recently used ones, and turns a tap into a mirroring session. Callbacks from the service,
 * discovery and connection tracker are routed through a Handler on the looper onCreate ran on, or
 * through runOnUiThread, so adapters and dialogs change on the UI thread. A pick fills
 * selectedEntry and selectedTarget, pushes encoder settings to the bound AppService, and asks for
 * audio and screen-capture permission. It then starts mirroring or a handshake, and session states
 * show the connecting dialog, open SessionFragment and bump the recent record. Listeners live from
 * onStart to onStop, and service bindings from onCreate to onDestroy.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galsario.m360.dialog.FailedDialogFragment;
import com.galsario.m360.dialog.HelpDialogFragment;
import com.galsario.m360.dialog.MirrorAssistDialogFragment;
import com.galsario.m360.dialog.PasswordDialogFragment;
import com.galsario.m360.dialog.ProgressDialogFragment;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.recent.RecentManager;
import com.galsario.m360.recent.dao.AirplayServer;
import com.galsario.m360.service.AirplayBean;
import com.galsario.m360.service.ConnectionStateTracker;
import com.galsario.m360.service.IM360Callback;
import com.galsario.m360.service.M360Manager;
import com.galsario.m360.service.M360Service;
import com.galsario.m360.service.ServiceClient;
import com.galsario.m360.service.ServiceStateMonitor;
import com.galsario.m360.service.ServiceTypes;
import com.galsario.utils.network.LegacyNetworkMonitor;
import com.galsario.utils.network.NetworkListener;
import com.galsario.utils.network.NetworkMonitor;

import databinding.MainBinding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFragment extends Fragment {
    private static final boolean LOG_VERBOSE = false;
    private static final boolean LOG_TRACE = false;
    /**
     * Package-visible so NetworkChangeListener can log through the same logger.
     */
    final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * Message codes handled by messageCallback; what arg1 and obj carry for each is set where the
     * message is built.
     */
    private static final int MSG_SESSION_STATE = 1;
    private static final int MSG_SERVER_STATE = 2;
    private static final int MSG_DIALOG_RESULT = 3;
    private static final int MSG_TARGET_SELECTED = 4;
    private static final int MSG_PROGRESS_VISIBILITY = 5;
    private static final int MSG_ERROR = 6;
    private static final int MSG_CLEAR_LIST = 7;
    /**
     * Values for MSG_PROGRESS_VISIBILITY arg1: PROGRESS_HIDDEN hides the progress view and
     * PROGRESS_SHOWN shows it.
     */
    private static final int PROGRESS_HIDDEN = 1;
    private static final int PROGRESS_SHOWN = 2;
    /**
     * Values for MSG_DIALOG_RESULT arg1: DIALOG_POSITIVE passes the entered code to the session
     * and DIALOG_NEGATIVE stops mirroring.
     */
    private static final int DIALOG_POSITIVE = 1;
    private static final int DIALOG_NEGATIVE = 2;

    /**
     * Kept apart from ProgressDialogFragment.TAG, which showProgressDialog uses, so the
     * cancellable connecting dialog and the plain progress dialog can be found and dismissed
     * separately.
     */
    private static final String CONNECTING_DIALOG_TAG = "ConnectingProgressDialogTag";

    /**
     * Record of the current pick; it supplies address, port and ids for a handshake and is what
     * gets saved to the recent store once the session reaches STARTED.
     */
    private AirplayServer selectedEntry;
    /**
     * Bean form of the pick, passed to startMirror when screen capture is granted.
     */
    private AirplayBean selectedTarget;
    /**
     * Set to the mirror id only by a pick from the recent list; while non-empty,
     * requestScreenCapture runs a handshake instead of the capture prompt, then clears it to null.
     */
    private String pendingDeviceId;
    /**
     * Package-visible because NetworkChangeListener clears it when the network goes away or
     * changes.
     */
    DeviceAdapter deviceAdapter;
    private RecentAdapter recentAdapter;
    /**
     * Up to MAX_RECENT records loaded in onCreate; discovery results and selected targets are
     * matched against it by device id to refresh address, name and ports.
     */
    private List<AirplayServer> recentEntries;
    private RecentManager recentStore;
    /**
     * Null until onCreateView, so code reached from callbacks checks it before touching views.
     */
    MainBinding binding;
    private Handler handler;
    private AppPreferences appPreferences;
    /**
     * Caps the records loaded from the store and the entries appended to recentEntries;
     * recentAdapter itself still gets every new record added on STARTED.
     */
    private final int MAX_RECENT = 4;
    private boolean pendingRetry;
    private ConnectionStateTracker connectionTracker;
    private ServiceStateMonitor stateMonitor;
    private M360Manager discovery;
    /**
     * Set when the refresh item restarts discovery and cleared when the menu is rebuilt without
     * the spinner; discovery state changes redraw the menu only while it is true.
     */
    private boolean actionModeActive;
    /**
     * True while discovery last reported OPENING; onCreateMenu shows a progress action view on the
     * refresh item while it holds.
     */
    private boolean isStarting;
    /**
     * Last server state from MSG_SERVER_STATE, read by NetworkChangeListener to decide on a
     * discovery restart; null until the first such message.
     */
    ServiceTypes.ServiceState serverState;

    private NetworkMonitor networkMonitor;

    private ScrollView emptyView;

    /**
     * Client for the remote M360Service; package-visible so NetworkChangeListener can stop and
     * start discovery.
     */
    final SessionCallback session = new SessionCallback();

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment reaches the created state; onCreate launches it on Android 13 and up.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        // No action needed on the result
                    });

    /**
     * Turns discovery open/close into a menu redraw, but only after the user tapped refresh; once
     * detached, getActivity() returns null and the resulting exception is only logged.
     */
    private final ActionModeListener actionModeListener = new ActionModeListener() {
        @Override
        public void onActionChanged(ActionModeState state) {
            if (actionModeActive) {
                // OPENING arrives as START and any other state as STOP; onCreateMenu reads the
                // flag on the redraw below.
                isStarting = ActionModeState.START == state;
                try {
                    getActivity().invalidateOptionsMenu();
                } catch (Exception e) {
                    log.warn("Failed to invalidate options menu - {}", e.getMessage());
                }
            }
        }
    };

    /**
     * Binds to the remote service through ServiceClient, hooks serverStateListener on connect and
     * unhooks it, stopping discovery, on disconnect.
     */
    class SessionCallback extends ServiceClient {
        private SessionCallback() {
        }

        @Override
        public void onRemoteConnected(M360Service service) {
            if (service == null) {
                return;
            }
            // Discovery is not started here; it starts when the service reports STARTED through
            // this callback.
            registerServiceCallback(serverStateListener);
        }

        @Override
        public void onRemoteDisconnected(M360Service service) {
            if (service == null) {
                return;
            }

            unregisterServiceCallback(serverStateListener);

            stopDiscovery();
        }

        @Override
        public void onRemoteUnbind(M360Service service) {
        }
    }

    /**
     * Cancel button of the connecting dialog; it ends the attempt by stopping mirroring with an
     * empty string argument.
     */
    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface di, int i) {
            session.stopMirror("");
        }
    };

    /**
     * Service status callback; discovery is driven from here directly, while clearing the list
     * goes through the handler so the adapter changes on the UI thread.
     */
    private final IM360Callback serverStateListener = new IM360Callback.Stub() {
        @Override
        public void notifyStatus(int status, int error) {
            // status is used as an ordinal of ServiceState, so the sender must use the same order;
            // an out-of-range value throws ArrayIndexOutOfBoundsException.
            final ServiceTypes.ServiceState state = ServiceTypes.ServiceState.values()[status];
            switch (state) {
                case STARTED:
                    session.startDiscovery();
                    break;
                case STOPPED:
                    session.stopDiscovery();
                    handler.sendEmptyMessage(MSG_CLEAR_LIST);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Holds the local AppService binding; service is null before onServiceConnected and after a
     * disconnect, and applySettings then only logs.
     */
    private class AppServiceConnection implements ServiceConnection {
        private AppService service;

        public void applySettings() {
            if (service == null) {
                log.warn("Failed to apply settings before service binded");
                return;
            }

            // Copies the encoder choices from AppPreferences into the service; each pick calls it
            // before mirroring starts so changed preferences apply to the next session.
            final Point resolution = appPreferences.getVideoSize();
            service.setResolution(resolution.x, resolution.y);
            service.setBitrate(appPreferences.getBitrate());
            service.setFrameRate(appPreferences.getFrameRate());
            service.setBitrate(appPreferences.getBitrate());
            service.setAudioMode(appPreferences.getAudioSource());
            service.setEncoder(appPreferences.getEncoder());
            // Landscape in the preferences is sent as 1, portrait as 0.
            service.setOrientation(!appPreferences.isPortrait() ? 1 : 0);
            service.setLatencyMode(appPreferences.getLatencyMode());
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to AppService.LocalBinder, so this only works for an in-process
            // service.
            service = ((AppService.LocalBinder) binder).getService();
            // Product check for the Amazon store flavor
            M360App.Store prodcut = M360App.getStore(getActivity());
            if (M360App.Store.AMAZON == prodcut) {
                // For that store flavor, any hardware type other than IGNORE aborts by throwing
                // from the connection callback.
                if (AppJNI.VerifyResult.IGNORE != service.getHardwareType()) {
                    throw new RuntimeException("Product check failed");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    }

    private final AppServiceConnection serviceConnection = new AppServiceConnection();

    /**
     * Runs on the handler's looper and so serializes UI work coming from listeners and dialogs in
     * arrival order; it returns true for every message, unknown ones included.
     */
    private final Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case MSG_SESSION_STATE:
                    // obj is the ServiceState sent by stateListener.onStatus.
                    final ServiceTypes.ServiceState state = (ServiceTypes.ServiceState) message.obj;
                    if (state == null) {
                        log.debug("UI event EVENT_SESSION_STATE arg invalid");
                        break;
                    }

                    switch (state) {
                        case STARTING:
                            // A second STARTING does nothing, as showConnectingDialog returns
                            // early when a dialog with its tag exists.
                            showConnectingDialog();
                            break;
                        case STARTED:
                            // Both the plain progress dialog and the connecting dialog close
                            // before SessionFragment goes on top.
                            dismissDialog(ProgressDialogFragment.TAG);
                            dismissDialog(CONNECTING_DIALOG_TAG);
                            showSessionFragment();

                            // Update recent list
                            if (selectedEntry != null && !TextUtils.isEmpty(selectedEntry.getDeviceId()) && recentStore != null) {
                                final AirplayServer target = recentStore.findByDeviceId(selectedEntry.getDeviceId());

                                // Notify is suspended so add and sort do not each redraw;
                                // ArrayAdapter.notifyDataSetChanged below redraws once and turns
                                // notify back on.
                                recentAdapter.setNotifyOnChange(false);
                                if (target != null) {
                                    target.setLaunches(target.getLaunches() + 1);
                                    recentStore.insertOrReplace(target);
                                } else {
                                    selectedEntry.setLaunches(1);
                                    selectedEntry.setLastAppear(System.currentTimeMillis());
                                    recentStore.insert(selectedEntry);

                                    // Keeps recentEntries within MAX_RECENT, though the adapter
                                    // below takes the record either way.
                                    if (recentEntries.size() < MAX_RECENT) {
                                        recentEntries.add(selectedEntry);
                                    }

                                    recentAdapter.add(selectedEntry);
                                    // Marks the address as seen on the network so the new row
                                    // shows the online icon.
                                    recentAdapter.addVisibleName(selectedEntry.getAddress());
                                }

                                recentAdapter.sortByUsage();
                                recentAdapter.notifyDataSetChanged();
                            } else {
                                log.error("empty target item or empty deviceId");
                            }
                            break;
                        case STOPPING:
                            break;
                        default:
                            break;
                    }
                    break;
                case MSG_SERVER_STATE:
                    // Read by NetworkChangeListener to decide whether discovery should be
                    // restarted. The code in arg1 is not used.
                    serverState = (ServiceTypes.ServiceState) message.obj;
                    break;
                case MSG_ERROR:
                    // arg1 is the code passed to stateListener.onCodeChanged.
                    handleError(message.arg1);
                    break;
                case MSG_PROGRESS_VISIBILITY:
                    // Any other arg1 leaves the progress view as it is.
                    switch (message.arg1) {
                        case PROGRESS_HIDDEN:
                            binding.progressView.setVisibility(View.GONE);
                            break;
                        case PROGRESS_SHOWN:
                            binding.progressView.setVisibility(View.VISIBLE);
                            break;
                    }
                    break;
                case MSG_TARGET_SELECTED:
                    // Sent by connectionListener when an attempt ends with a target, or by
                    // MirrorAssistDialogFragment through the message it is given; a null obj is
                    // only logged.
                    final AirplayBean item = (AirplayBean) message.obj;
                    if (item == null) {
                        log.error("Null target airplay bean");
                        break;
                    }

                    // The previous record is reused only for the same device id, so it keeps its
                    // stored name when the incoming bean has none.
                    if (selectedEntry == null || !selectedEntry.getDeviceId().equals(item.getDeviceId())) {
                        selectedEntry = new AirplayServer();
                    }

                    selectedEntry.setAddress(item.getAddress());
                    // The name goes whichever way is non-empty: a named bean renames the record,
                    // an unnamed bean takes the record's name.
                    if (!TextUtils.isEmpty(item.getName())) {
                        selectedEntry.setName(item.getName());
                    } else {
                        item.setName(selectedEntry.getName());
                    }
                    selectedEntry.setDeviceId(item.getDeviceId());
                    selectedEntry.setAirplayPort(item.getAirplayPort());
                    selectedEntry.setRaopPort(47000);
                    selectedEntry.setMirrorId(item.getMirrorId());
                    // Settings go to the service before startSessionIfPermitted so they are in
                    // place when mirroring begins.
                    serviceConnection.applySettings();

                    selectedTarget = item;
                    startSessionIfPermitted();

                    // Refreshes the matching recent entry in memory only; unlike onDeviceFound,
                    // nothing is written to recentStore here, and only the first match changes.
                    for (AirplayServer entry : recentEntries) {
                        if (entry.getDeviceId().equals(item.getDeviceId())) {
                            entry.setAddress(item.getAddress());
                            entry.setName(item.getName());
                            entry.setAirplayPort(item.getAirplayPort());
                            entry.setRaopPort(47000);
                            entry.setMirrorId(item.getMirrorId());
                            break;
                        }
                    }
                    break;
                case MSG_DIALOG_RESULT:
                    switch (message.arg1) {
                        case DIALOG_POSITIVE:
                            session.setAuthCode((String) message.obj);
                            break;
                        case DIALOG_NEGATIVE:
                            session.stopMirror("");
                            break;
                    }
                    break;
                case MSG_CLEAR_LIST:
                    // Sent when the server stops, so the device list empties on the UI thread.
                    deviceAdapter.clear();
                    break;
                default:
                    log.warn("Unsupported UI event {}", message.what);
                    break;
            }
            return true;
        }
    };

    /**
     * Audio permission is requested only when an audio source is configured and not yet granted;
     * the permission callback goes on to requestScreenCapture only on grant, so a denial ends the
     * attempt.
     */
    private void startSessionIfPermitted() {
        if (!hasAudioPermission()
                && appPreferences.getAudioSource() != AppPreferences.AUDIO_SOURCE_NONE) {
            requestAudioPermission();
        } else {
            requestScreenCapture();
        }
    }

    /**
     * Dismisses the dialog under a tag and runs pending transactions so a following show with the
     * same tag sees it gone; no dialog under the tag is a no-op, and errors such as a detached
     * activity are logged.
     */
    private void dismissDialog(String tag) {
        Fragment prev = null;
        try {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            prev = fm.findFragmentByTag(tag);
            if (prev != null) {
                DialogFragment df = (DialogFragment) prev;
                df.dismiss();
                fm.executePendingTransactions();

            }
        } catch (Exception e) {
            log.warn("Failed to dismiss dialog - {}", e.getMessage());
        }
    }

    /**
     * Callers must check SDK_INT first, as onCreate does; it returns false when the fragment is
     * detached.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    private boolean hasNotificationPermission() {
        return getActivity() != null
                && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.POST_NOTIFICATIONS)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns false when the fragment is detached, which sends startSessionIfPermitted to the
     * permission request.
     */
    private boolean hasAudioPermission() {
        return getActivity() != null
                && ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.RECORD_AUDIO)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Maps a session code to UI: -7, -5, -3 and -2 close the connecting dialog and show a failure
     * dialog, -6 shows a toast, -1 asks for a password, 0 and -4 do nothing, and any other code
     * only closes the dialog.
     */
    private void handleError(int error) {
        switch (error) {
            case -7:
                dismissDialog(CONNECTING_DIALOG_TAG);
                showFailureDialog(getString(R.string.title_error), getString(R.string.error_protocol));
                break;
            case -6:
                dismissDialog(CONNECTING_DIALOG_TAG);
                Toast.makeText(getActivity(), getString(R.string.error_missing_codec), Toast.LENGTH_LONG).show();
                break;
            case -5:
                dismissDialog(CONNECTING_DIALOG_TAG);
                showFailureDialog(getString(R.string.title_not_supported), getString(R.string.message_not_supported));
                break;
            case -4:
            case 0:
                break;
            case -3:
                dismissDialog(CONNECTING_DIALOG_TAG);
                showFailureDialog(getString(R.string.title_error), getString(R.string.error_codec_not_permitted));
                break;
            case -2:
                dismissDialog(CONNECTING_DIALOG_TAG);
                showFailureDialog(getString(R.string.title_failed), getString(R.string.message_failed));
                break;
            case -1:
                dismissDialog(CONNECTING_DIALOG_TAG);
                final PasswordDialogFragment passwordDialog = new PasswordDialogFragment();
                // Both buttons report back as MSG_DIALOG_RESULT, with arg1 telling which was
                // pressed.
                passwordDialog.setPositiveMessage(handler.obtainMessage(MSG_DIALOG_RESULT, DIALOG_POSITIVE, 0));
                passwordDialog.setNegativeMessage(handler.obtainMessage(MSG_DIALOG_RESULT, DIALOG_NEGATIVE, 0));
                passwordDialog.show(getActivity().getSupportFragmentManager(), PasswordDialogFragment.TAG);
                break;
            default:
                log.info("Unknown error:{}", error);
                dismissDialog(CONNECTING_DIALOG_TAG);
                break;
        }
    }

    /**
     * On grant continues to the screen-capture request; a denial stops the attempt here.
     */
    private final ActivityResultLauncher<String> audioPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            requestScreenCapture();
                        }
                    });

    private void requestAudioPermission() {
        audioPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Only RESULT_OK starts mirroring, handing over selectedTarget, the result code and the
     * projection data intent; a cancelled prompt starts nothing.
     */
    private final ActivityResultLauncher<Intent> screenCaptureLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            log.debug("result:{}", result);
                            if (Activity.RESULT_OK == result.getResultCode()) {
                                session.startMirror(selectedTarget, null, result.getResultCode(), result.getData());
                            }
                        }
                    });

    /**
     * Runs only on re-creation and looks up the dialog under CONNECTING_DIALOG_TAG, which
     * showConnectingDialog always creates as a ProgressDialogFragment, so the cast holds.
     */
    private void restoreDialogListener(Bundle savedInstanceState) {
        // Re-attach the cancel listener to a restored connecting dialog
        if (savedInstanceState != null) {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            final DialogFragment progressFragment = (DialogFragment) fm
                    .findFragmentByTag(CONNECTING_DIALOG_TAG);
            if (progressFragment != null) {
                final ProgressDialogFragment progress = (ProgressDialogFragment) progressFragment;
                progress.setNegativeListener(cancelListener);
            }
        }
    }

    /**
     * The dialog is not cancelable, so Back does not close it and its Cancel button, which stops
     * mirroring, is the way out; a dialog already under the tag is left as is.
     */
    private void showConnectingDialog() {
        try {
            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            final Fragment progressFragment = fragmentManager.findFragmentByTag(CONNECTING_DIALOG_TAG);
            if (progressFragment != null) {
                return;
            }

            final Bundle bundle = new Bundle();
            // Arguments travel in a Bundle, which the fragment keeps across re-creation, while the
            // listener must be set again by restoreDialogListener.
            bundle.putString("message", getString(R.string.connecting));
            bundle.putString("NegativeButton", getString(R.string.cancel));
            ProgressDialogFragment df = new ProgressDialogFragment();
            df.setArguments(bundle);
            df.setCancelable(false);
            df.setNegativeListener(cancelListener);
            df.show(fragmentManager, CONNECTING_DIALOG_TAG);
            // Running the show now lets the tag lookup above find this dialog if STARTING arrives
            // again right away.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            log.warn("Failed to show connecting progress dialog - {}", e.getMessage());
        }
    }

    /**
     * At most one failure dialog is shown; a failure arriving while one is open is dropped, not
     * queued.
     */
    private void showFailureDialog(String title, String message) {
        try {
            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            final Fragment progressFragment = fragmentManager.findFragmentByTag(FailedDialogFragment.TAG);
            if (progressFragment != null) {
                return;
            }

            final Bundle bundle = new Bundle();
            bundle.putString("title", title);
            bundle.putString("message", message);
            FailedDialogFragment dialog = new FailedDialogFragment();
            dialog.setArguments(bundle);
            dialog.setCancelable(true);
            dialog.show(fragmentManager, FailedDialogFragment.TAG);
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            log.warn("Failed to show connection failed dialog - {}", e.getMessage());
        }
    }

    /**
     * Cancelable progress shown when a connection attempt starts; unlike the connecting dialog it
     * gets no negative button text or listener.
     */
    private void showProgressDialog() {
        try {
            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            final Fragment progressDialog = fragmentManager.findFragmentByTag(ProgressDialogFragment.TAG);
            if (progressDialog != null) {
                return;
            }

            final Bundle bundle = new Bundle();
            bundle.putString("message", getString(R.string.connecting));
            final ProgressDialogFragment df = new ProgressDialogFragment();
            df.setArguments(bundle);
            df.setCancelable(true);
            df.show(fragmentManager, ProgressDialogFragment.TAG);
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            log.warn("Failed to show progress dialog - {}", e.getMessage());
        }
    }

    /**
     * With no pendingDeviceId it asks the system for screen-capture consent and mirroring starts
     * in screenCaptureLauncher's callback; with one, it starts a handshake straight from
     * selectedEntry and clears the id.
     */
    private void requestScreenCapture() {
        // Create an intent to launch screen share activity
        if (TextUtils.isEmpty(pendingDeviceId)) {
            if (getActivity() != null) {
                final MediaProjectionManager manager = (MediaProjectionManager)
                        getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                try {
                    Intent captureIntent = manager.createScreenCaptureIntent();
                    // On API 34 and up the intent is replaced by one configured for the default
                    // display.
                    if (Build.VERSION.SDK_INT >= 34) {
                        captureIntent = manager.createScreenCaptureIntent(
                                MediaProjectionConfig.createConfigForDefaultDisplay());
                    }
                    screenCaptureLauncher.launch(captureIntent);
                } catch (ActivityNotFoundException e) {
                    // A device without the consent activity only logs, and no session starts.
                    log.warn("Failed to launch MediaProjectionPermissionActivity - {}", e.getMessage());
                }
            }
        } else {
            // Uses selectedEntry's stored address, port, device id and mirror id, which
            // recentItemClickListener sets before getting here.
            session.startMirrorHandshake(selectedEntry.getAddress(), selectedEntry.getAirplayPort(),
                    selectedEntry.getDeviceId(), selectedEntry.getMirrorId());
            pendingDeviceId = null;
        }
    }

    /**
     * SessionFragment is added once under its tag and put on the back stack, so Back returns to
     * this list; if one already exists nothing changes.
     */
    private void showSessionFragment() {
        try {
            final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Attach session fragment
            Fragment sessionFragment = fragmentManager
                    .findFragmentByTag(SessionFragment.SESSION_TAG);

            if (sessionFragment == null) {
                sessionFragment = new SessionFragment();
                transaction
                        .add(R.id.container, sessionFragment,
                                SessionFragment.SESSION_TAG);

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                transaction.addToBackStack(null);
                transaction.commit();
                fragmentManager.executePendingTransactions();
            }
        } catch (Exception e) {
            log.warn("Failed to start session - {}", e.getMessage());
        }
    }

    /**
     * Copies the connection fields into a new bean; launch count and last-seen time stay on the
     * record.
     */
    private AirplayBean toTargetBean(AirplayServer target) {
        final AirplayBean result = new AirplayBean();
        result.setAddress(target.getAddress());
        result.setAuth(target.getAuth());
        result.setDeviceId(target.getDeviceId());
        result.setName(target.getName());
        result.setAirplayPort(target.getAirplayPort());
        result.setRaopPort(target.getRaopPort());
        result.setMirrorId(target.getMirrorId());
        return result;
    }

    /**
     * Updates the address line and restarts discovery on network changes; registered with the
     * monitor in onStart.
     */
    private final NetworkListener networkCallback = new NetworkChangeListener(this);

    public static final String FRAGMENT_TAG = "MainFragmentList";

    /**
     * Keeps discovered receivers in devicesByName next to the adapter's list; the callbacks update
     * the map on the calling thread and post list changes with runOnUiThread.
     */
    final class DeviceAdapter extends ArrayAdapter<AirplayServer> {
        /**
         * Keyed by lower-cased name, so names differing only in case, or two receivers with the
         * same name, share one row.
         */
        private final Map<String, AirplayServer> devicesByName;
        private final NameComparator nameComparator;

        public DeviceAdapter(Context context) {
            super(context, R.layout.device_item);
            devicesByName = new HashMap<String, AirplayServer>();
            nameComparator = new NameComparator();
        }

        @Override
        public void add(@Nullable AirplayServer object) {
            super.add(object);
        }

        public void onDeviceLost(final String name, String type, String deviceId) {
            log.debug("name:{} type:{} deviceid:{}", name, type, deviceId);
            // Lower-cased the same way as in onDeviceFound; name must be non-null.
            String key = name.toLowerCase(Locale.US);
            if (!devicesByName.containsKey(key)) {
                // Ignore unknown device
                return;
            }

            final AirplayServer entry = devicesByName.remove(key);
            // The map entry is gone at once while the list removal is posted, so a receiver found
            // again right after is added as new.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        remove(entry);
                    } catch (Exception e) {
                        log.error("Failed to remove item from Adapter ", e);
                    }
                }
            });
        }

        /**
         * Clears list and map together on the caller's thread, so the next find of any receiver
         * counts as new.
         */
        public void clear() {
            super.clear();
            devicesByName.clear();
        }

        public void onDeviceFound(AirplayBean item) {
            final String name = item.getName();
            // Device ids are stored upper-cased, which is the form the recent-list match below
            // compares against.
            final String deviceId = item.getDeviceId().toUpperCase(Locale.US);
            final String address = item.getAddress();
            final boolean auth = item.isAuth();

            final String key = name.toLowerCase(Locale.US);

			/*
             * Already has item, update device properties else create new item
			 */
            AirplayServer entry;
            if (devicesByName.containsKey(key)) {
                entry = devicesByName.get(key);
                entry.setName(name);
                entry.setDeviceId(deviceId);
                entry.setAddress(address);
                entry.setAuth(auth);
                entry.setRaopPort(item.getRaopPort());
                entry.setAirplayPort(item.getAirplayPort());

                // Only the sort is posted; the fields above were set on the same object the list
                // holds, so the redraw after sorting shows them.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sort(nameComparator);
                    }
                });
            } else {
                entry = new AirplayServer();
                entry.setName(name);
                entry.setDeviceId(deviceId);
                entry.setAddress(address);
                entry.setAuth(auth);
                entry.setLaunches(0);
                entry.setRaopPort(item.getRaopPort());
                entry.setAirplayPort(item.getAirplayPort());

                // The map is filled at once while the list add is posted, so a loss arriving
                // before the post runs still finds the entry.
                devicesByName.put(key, entry);
                final AirplayServer finalEntry = entry;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Notify is suspended so add and sort give a single redraw from
                            // notifyDataSetChanged.
                            setNotifyOnChange(false);
                            add(finalEntry);
                            sort(nameComparator);
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            log.error("Failed to add new item into Adapter ", e);
                        }
                    }
                });
            }

            // Device existed, update information in recent store
            for (AirplayServer recent : recentEntries) {
                // Only the first recent entry with the same device id is touched.
                if (recent.getDeviceId().equals(entry.getDeviceId())) {
                    // The address is marked seen even when nothing else changed, turning the
                    // recent row's icon online.
                    recentAdapter.addVisibleName(entry.getAddress());

                    // The store is rewritten only when address, ports, name or auth differ, for
                    // example a receiver back at a new address; last-seen time is refreshed only
                    // then.
                    if (!recent.getAddress().equals(entry.getAddress())
                            || recent.getRaopPort() != entry.getRaopPort()
                            || recent.getAirplayPort() != entry.getAirplayPort()
                            || !recent.getName().equals(entry.getName())
                            || recent.getAuth() != entry.getAuth()) {
                        recent.setAddress(entry.getAddress());
                        recent.setLastAppear(System.currentTimeMillis());
                        recent.setName(entry.getName());
                        recent.setAuth(entry.getAuth());
                        recent.setAirplayPort(entry.getAirplayPort());
                        recent.setRaopPort(entry.getRaopPort());

                        if (recentStore != null) {
                            recentStore.insertOrReplace(recent);
                        }
                    }

                    break;
                }
            }
        }

        /**
         * Reuses convertView when given; the atv and raop badges show only for non-zero AirPlay
         * and RAOP ports.
         */
        @Override
        public View getView(final int position, View convertView,
                            @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) getContext())
                        .getLayoutInflater();
                convertView = inflater.inflate(R.layout.device_item, null);
            }

            final AirplayServer entry = getItem(position);
            ImageView icon = convertView.findViewById(R.id.icon);
            convertView.findViewById(R.id.atv).setVisibility(entry.getAirplayPort() != 0 ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.raop).setVisibility(entry.getRaopPort() != 0 ? View.VISIBLE : View.GONE);
            TextView nameView = convertView.findViewById(R.id.label);
            nameView.setText(entry.getName());

            // The click listeners read the record from this tag rather than by position.
            convertView.setTag(entry);

            return convertView;
        }
    }

    /**
     * Case-sensitive order by name, so an upper-case name sorts before a lower-case one; names
     * must be non-null.
     */
    private static class NameComparator implements Comparator<AirplayServer> {
        @Override
        public int compare(AirplayServer lhs, AirplayServer rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * A recent pick sets pendingDeviceId from its mirror id, so after any audio permission it goes
     * straight to a handshake; an empty mirror id falls back to the capture prompt.
     */
    private final AdapterView.OnItemClickListener recentItemClickListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("NewApi")
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedEntry = (AirplayServer) view.getTag();
            selectedTarget = toTargetBean(selectedEntry);
            serviceConnection.applySettings();
            pendingDeviceId = selectedEntry.getMirrorId();
            startSessionIfPermitted();
        }
    };

    /**
     * A discovered pick sets no mirror id and goes through the screen-capture prompt after any
     * audio permission.
     */
    private final AdapterView.OnItemClickListener deviceItemClickListener = new AdapterView.OnItemClickListener() {
        @SuppressLint("NewApi")
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedEntry = (AirplayServer) view.getTag();
            serviceConnection.applySettings();
            selectedTarget = toTargetBean(selectedEntry);
            startSessionIfPermitted();
        }
    };

    /**
     * An update event is handled as a loss, removing the entry by name, while an added item is
     * created or refreshed by onDeviceFound.
     */
    private final M360Manager.Listener discoveryListener = new M360Manager.Listener() {
        @Override
        public void onItemUpdated(AirplayBean item) {
            if (item == null) return;
            deviceAdapter.onDeviceLost(item.getName(), null, item.getDeviceId());
        }

        @Override
        public void onItemAdded(AirplayBean item) {
            if (item == null) return;
            deviceAdapter.onDeviceFound(item);
        }

        @Override
        public void onStateChanged(M360Manager.State state) {
            // OPENING becomes START and any other state STOP.
            actionModeListener.onActionChanged(M360Manager.State.OPENING == state
                    ? ActionModeListener.ActionModeState.START : ActionModeListener.ActionModeState.STOP);
        }
    };

    /**
     * Forwards service states and codes to the handler so they run on the UI thread in arrival
     * order; null states are dropped.
     */
    private final ServiceStateMonitor.StateListener stateListener = new ServiceStateMonitor.StateListener() {
        @Override
        public void onStateChanged(ServiceTypes.ServiceState state, int code) {
            if (state != null) {
                // The code rides in arg1 and the state in obj.
                handler.obtainMessage(MSG_SERVER_STATE, code, 0, state).sendToTarget();
            }
        }

        @Override
        public void onStatus(ServiceTypes.ServiceState state) {
            if (state != null) {
                handler.obtainMessage(MSG_SESSION_STATE, state).sendToTarget();
            }
        }

        @Override
        public void onCodeChanged(int code) {
            handler.obtainMessage(MSG_ERROR, code, 0).sendToTarget();
        }
    };

    /**
     * A started attempt shows the progress dialog; a stop with a target forwards it to
     * MSG_TARGET_SELECTED, a stop with only a message shows that message in a failure dialog, and
     * a stop with neither leaves the progress dialog up.
     */
    private final ConnectionStateTracker.ConnectionListener connectionListener = new ConnectionStateTracker.ConnectionListener() {
        @Override
        public void onStateChanged(final ConnectionStateTracker.ConnectionState state, final AirplayBean target, final String message) {
            if (state != null) {
                try {
                    // getActivity() is null once detached; the exception that follows is only
                    // logged.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            switch (state) {
                                case STARTED:
                                    showProgressDialog();
                                    break;
                                case STOPPED:
                                    if (target != null) {
                                        dismissDialog(ProgressDialogFragment.TAG);
                                        Message msg = handler.obtainMessage(MSG_TARGET_SELECTED);
                                        msg.obj = target;
                                        msg.sendToTarget();
                                    } else if (!TextUtils.isEmpty(message)) {
                                        dismissDialog(ProgressDialogFragment.TAG);
                                        showFailureDialog(getString(R.string.title_failed), message);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
                } catch (Exception e) {
                    log.warn("Failed - {}", e.getMessage());
                }
            }
        }
    };

    /**
     * When scrolling settles, lets the expand layout intercept only with the list at its top,
     * estimating the offset from the first child's height: position 0 with top 0 gives 0 and
     * allows it, position 2 with 80px rows and top -10 gives 170 and blocks it.
     */
    private final AbsListView.OnScrollListener scrollChangeListener = new AbsListView.OnScrollListener() {
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                final View childView = view.getChildAt(0);
                if (childView != null) {
                    final int childRelativeTop
                            = view.getFirstVisiblePosition() * childView.getHeight() - childView.getTop();
                    binding.expandLayout.setInterceptExpand(childRelativeTop == 0);
                }
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        // Dump view scroll state
        private String stateName(int state) {
            switch (state) {
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    return "SCROLL_STATE_FLING";
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    return "SCROLL_STATE_IDLE";
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    return "SCROLL_STATE_TOUCH_SCROLL";
                default:
                    return "UNKNOWN_STATE";
            }
        }
    };

    /**
     * Lists stored recent receivers; visibleNames holds addresses seen on the network, which pick
     * the online icon, and allNames collects every address ever added.
     */
    private final class RecentAdapter extends ArrayAdapter<AirplayServer> {
        private final List<String> visibleNames;
        private final List<String> allNames;
        private final RecentUsageComparator usageComparator;
        private final Bitmap iconOnline;
        private final Bitmap iconOffline;

        public RecentAdapter(Context context) {
            super(context, R.layout.recent_item);
            visibleNames = new ArrayList<String>();
            allNames = new ArrayList<String>();
            usageComparator = new RecentUsageComparator();
            // Both bitmaps are decoded once here and shared by every row.
            iconOnline = BitmapFactory.decodeResource(MainFragment.this.getResources(), R.drawable.icon_computer_online);
            iconOffline = BitmapFactory.decodeResource(MainFragment.this.getResources(), R.drawable.icon_computer_offline);
        }

        /**
         * Empty and repeated addresses are ignored; a newly seen address posts a redraw because
         * this is called from discovery callbacks as well as the handler.
         */
        public void addVisibleName(String name) {
            if (!TextUtils.isEmpty(name)) {
                if (!allNames.contains(name)) {
                    allNames.add(name);
                }
                if (!visibleNames.contains(name)) {
                    visibleNames.add(name);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        /**
         * Copies every collected address into the visible set, so all those rows show online.
         */
        public void showAllNames() {
            visibleNames.clear();
            visibleNames.addAll(allNames);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }

        public void clearAllNames() {
            allNames.clear();
        }

        public void sortByUsage() {
            sort(usageComparator);
        }

        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
                convertView = inflater.inflate(R.layout.recent_item, null);
            }

            final AirplayServer recent = getItem(position);
            ImageView icon = convertView.findViewById(R.id.icon);
            // A receiver whose address has been seen on the network shows online, any other offline.
            icon.setImageBitmap(visibleNames.contains(recent.getAddress()) ? iconOnline : iconOffline);
            convertView.findViewById(R.id.atv).setVisibility(recent.getAirplayPort() != 0 ? View.VISIBLE : View.GONE);
            convertView.findViewById(R.id.raop).setVisibility(recent.getRaopPort() != 0 ? View.VISIBLE : View.GONE);
            TextView nameView = convertView.findViewById(R.id.label);
            nameView.setText(recent.getName());

            convertView.setTag(recent);

            return convertView;
        }
    }

    /**
     * Puts most launches first: 5 and 2 give 2 - 5 = -3, so the record with 5 launches sorts
     * ahead.
     */
    private static class RecentUsageComparator implements Comparator<AirplayServer> {
        @Override
        public int compare(AirplayServer lhs, AirplayServer rhs) {
            // Reverse order
            return rhs.getLaunches() - lhs.getLaunches();
        }
    }

    /**
     * Swaps the device list and the empty view by item count; called from the adapter's observer
     * on each change and once in onCreateView, with null checks because changes can come before
     * the views exist.
     */
    private void updateListVisibility() {
        if (deviceAdapter.getCount() > 0) {
            if (emptyView != null) emptyView.setVisibility(View.GONE);
            if (binding != null) binding.deviceList.setVisibility(View.VISIBLE);
        } else {
            if (emptyView != null) emptyView.setVisibility(View.VISIBLE);
            if (binding != null) binding.deviceList.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the recent title and header while there are no recent records.
     */
    private void updateRecentVisibility() {
        if (binding != null) {
            binding.recentTitle.setVisibility(recentAdapter.getCount() > 0
                    ? View.VISIBLE : View.GONE);
            binding.recentHeader.setVisibility(recentAdapter.getCount() > 0
                    ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Two-state signal from discovery that the menu uses to show or hide its refresh progress.
     */
    public interface ActionModeListener {
        void onActionChanged(ActionModeState state);

        enum ActionModeState {START, STOP}
    }

    /**
     * Stops then starts discovery; the refresh menu item calls it.
     */
    public void restartSession() {
        session.stopDiscovery();
        session.startDiscovery();
    }

    /**
     * Rebuilt on invalidateOptionsMenu; menu_refresh must already be in the menu, as nothing is
     * inflated here, and a rebuild without the spinner also clears actionModeActive.
     */
    private final MenuProvider menuProvider = new MenuProvider() {
        @Override
        public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
            menu.findItem(R.id.menu_refresh).setVisible(true);
            if (isStarting) {
                menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_progress);
            } else {
                menu.findItem(R.id.menu_refresh).setActionView(null);
                actionModeActive = false;
            }
        }

        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.menu_settings) {
                // Not handled here
            } else if (menuItem.getItemId() == R.id.menu_refresh) {
                restartSession();
                // Lets the discovery state changes that follow the restart redraw the menu.
                actionModeActive = true;
                return true;
            }
            // Settings returns false so another menu handler can take it.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Menu items come through this provider, which onDestroy removes.
        requireActivity().addMenuProvider(menuProvider);

        // onCreate runs on the main thread, so this handler runs every message on the UI thread.
        handler = new Handler(Looper.myLooper(), messageCallback);

        appPreferences = new AppPreferences(getActivity());
        // Tracker, monitor and discovery are app-wide objects, which is why the listeners added in
        // onStart are removed in onStop.
        connectionTracker = ((M360App) getActivity()
                .getApplicationContext()).getConnectionTracker();
        stateMonitor = ((M360App) getActivity().getApplicationContext()).getStateMonitor();
        discovery = ((M360App) getActivity().getApplicationContext()).getDiscovery();

        // Recent device adapter
        recentAdapter = new RecentAdapter(getActivity());
        // Keeps the recent header visibility in step with the list.
        recentAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateRecentVisibility();
            }

            @Override
            public void onInvalidated() {
                updateRecentVisibility();
            }
        });

        // Recent list store
        recentStore = new RecentManager(getActivity());
        // Clear old records at runtime
        recentStore.deleteExpired();
        // The adapter holds the same objects as recentEntries, so edits to an entry show up in the
        // list.
        recentEntries = recentStore.getRecent(MAX_RECENT);
        recentAdapter.addAll(recentEntries);
        recentAdapter.sortByUsage();

        deviceAdapter = new DeviceAdapter(getActivity());
        deviceAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                updateListVisibility();
            }

            @Override
            public void onInvalidated() {
                updateListVisibility();
            }
        });

        // Two bindings: session reaches the remote service, serviceConnection the local AppService
        // for encoder settings; onDestroy releases both.
        session.bind(getActivity());

        Intent serviceIntent = new Intent(getActivity(), AppService.class);
        getActivity().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        restoreDialogListener(savedInstanceState);

        // Notification permission is only requested at runtime on Android 13 and up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;

        if (!hasNotificationPermission()) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = MainBinding.inflate(inflater, container, false);

        // Recent devices
        binding.recentList.setAdapter(recentAdapter);
        binding.recentList.setOnItemClickListener(recentItemClickListener);
        // The expand layout is told its header; the scroll listener and empty-view observer decide
        // when it may intercept.
        binding.expandLayout.setHeader(binding.header);
        binding.deviceList.setAdapter(deviceAdapter);
        binding.deviceList.setOnItemClickListener(deviceItemClickListener);
        binding.deviceList.setFooterDividersEnabled(false);
        binding.deviceList.setOnScrollListener(scrollChangeListener);

        // Empty Box
        binding.emptyStub.setLayoutResource(R.layout.device_list_empty);
        // Inflated hidden; updateListVisibility shows it while the device list is empty.
        emptyView = (ScrollView) binding.emptyStub.inflate();
        emptyView.setVisibility(View.GONE);

        emptyView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                // Expand is allowed only while the empty view is scrolled to its top.
                binding.expandLayout.setInterceptExpand(emptyView.getScrollY() == 0);
            }
        });

        TextView helpLink = emptyView.findViewById(R.id.kb_link);
        helpLink.setPaintFlags(helpLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        helpLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpDialogFragment dialog = new HelpDialogFragment();
                dialog.show(getActivity().getSupportFragmentManager(), HelpDialogFragment.TAG);
            }
        });

        // Progress View
        binding.progressView.setVisibility(View.GONE);

        binding.assistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MirrorAssistDialogFragment assistant = new MirrorAssistDialogFragment();
                // The dialog sends this message back, reusing the MSG_TARGET_SELECTED path; its
                // obj must be the chosen AirplayBean.
                assistant.setResultMessage(handler.obtainMessage(MSG_TARGET_SELECTED));
                assistant.show(getActivity().getSupportFragmentManager(), MirrorAssistDialogFragment.TAG);
            }
        });

        // Applies current counts, as adapters may have filled before the views existed.
        updateRecentVisibility();
        updateListVisibility();

        return binding.getRoot();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Discovery stops before the remote binding is released, then the local binding, menu
        // provider and store from onCreate are released.
        session.stopDiscovery();
        session.unbind(getActivity());

        // requireActivity throws if the fragment is already detached.
        requireActivity().unbindService(serviceConnection);

        requireActivity().removeMenuProvider(menuProvider);

        if (recentStore != null) recentStore.close();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners live from onStart to onStop, so callbacks arrive only while the fragment is
        // started.
        connectionTracker.addListener(connectionListener);
        stateMonitor.addListener(stateListener);

        discovery.addListener(discoveryListener);

        // A new monitor is made on each start; onStop stops it and drops the listener.
        networkMonitor = new LegacyNetworkMonitor(getActivity());
        networkMonitor.addListener(networkCallback);
        networkMonitor.startMonitoring();
    }

    @Override
    public void onStop() {
        super.onStop();
        connectionTracker.removeListener(connectionListener);
        stateMonitor.removeListener(stateListener);
        discovery.removeListener(discoveryListener);

        networkMonitor.stopMonitoring();
        networkMonitor.removeListener(networkCallback);
    }
}
