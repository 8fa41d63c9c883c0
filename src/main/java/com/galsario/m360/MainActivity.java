/*
 * Runs the main screen and links it to the app's background services. onCreate sets up the
 * toolbar, pads views by the window insets and adds MainFragment once. It then binds two service
 * connections: ServiceCallbacks, which registers a status callback that finishes the activity when
 * the service reports STOPPED, and ServiceBinder, which configures AppService and asks it to start
 * its server. onStart may show a rating or share prompt based on stored session counts. Feedback
 * goes out as an email intent carrying device details and the log file. The back key is routed to
 * a listener that fragments can install.
 */
package com.galsario.m360;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galsario.m360.dialog.RatingDialogFragment;
import com.galsario.m360.dialog.ShareDialogFragment;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.preference.PreferenceViewActivity;
import com.galsario.m360.service.IM360Callback;
import com.galsario.m360.service.M360Service;
import com.galsario.m360.service.ServiceClient;
import com.galsario.m360.service.ServiceTypes;

import databinding.ActivityMainBinding;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity  {
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    private ActivityMainBinding binding;

    private static final int MSG_SEND_FEEDBACK    = 1;
    private Handler handler;
    /**
     * The rating dialog is given a MSG_SEND_FEEDBACK message from this handler; when it sends that
     * message, sendFeedback runs on the main looper. Any other code is only logged, and returning
     * true marks every message as handled.
     */
    private final Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_FEEDBACK:
                    sendFeedback();
                    break;

                default:
                    log.warn("Unsupported UI event {}", msg.what);
                    break;
            }
            return true;
        }
    };

    /**
     * These flags limit each prompt check to one run per activity instance; a recreated activity
     * checks again.
     */
    private boolean ratingChecked = false;
    private boolean shareChecked  = false;

    /**
     * The dialog shows when sessionCount is at least five times the rating-later factor. For
     * example, factor 2 needs 10 sessions and factor 0 shows on any count. ratingChecked is set
     * whether or not the dialog shows, and a true return tells onStart to skip the share prompt.
     */
    private boolean maybeShowRatingDialog() {
        boolean handled  = false;

        final AppPreferences preferences = new AppPreferences(this);
        if (ratingChecked == false && preferences.isRatingEnabled()) {
            int sessionCount = preferences.getSessionCount();
            int ratingFactor = preferences.getRatingLaterFactor();

            if (sessionCount >= ratingFactor * 5) {
                new RatingDialogFragment()
                        .withResultMessage(handler.obtainMessage(MSG_SEND_FEEDBACK))
                        .show(getSupportFragmentManager(), RatingDialogFragment.TAG);
                handled = true;
            }
        }

        ratingChecked = true;

        return handled;
    }

    private boolean maybeShowShareDialog() {
        boolean handled  = false;

        final AppPreferences preferences = new AppPreferences(this);
        // The threshold is strict: 10 sessions do not show the dialog, 11 do.
        if (shareChecked == false && preferences.isShareEnabled()) {
            int sessionCount = preferences.getSessionCount();

            if (sessionCount > 10) {
                new ShareDialogFragment().show(getSupportFragmentManager(), ShareDialogFragment.SHARE_DIALOG_TAG);
                handled = true;
            }
        }

        shareChecked = true;

        return handled;
    }

    /**
     * Tries ACTION_SEND through a chooser first. If that throws, for example when no activity can
     * handle it, it retries with ACTION_SENDTO and a mailto URI. Returns true once either intent
     * is started.
     */
    private boolean sendFeedback() {
        boolean handled = false;

        try {
            final Intent emailIntent = buildFeedbackIntent(Intent.ACTION_SEND);

            // The message/rfc822 type narrows the chooser to apps that accept email.
            emailIntent.setType("message/rfc822");
            startActivity(Intent.createChooser(emailIntent, getString(R.string.feedback_chooser_title)));
            handled = true;
        } catch (Exception e) {
            log.warn("Failed to send email by ACTION_SEND - {}", e.getMessage());

            try {
                final Intent emailIntent = buildFeedbackIntent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:" + getFeedbackEmail()));
                startActivity(emailIntent);
                handled = true;
            } catch (Exception ee) {
                log.warn("Failed to send email by ACTION_SENDTO - {}", ee.getMessage());
            }
        }
        return handled;
    }

    /**
     * A null or empty action throws IllegalArgumentException, which sendFeedback catches. The
     * subject is the bracketed prefix plus the current time in the US locale. The body lists the
     * app version, device, locale and a prompt, in that order.
     */
    private Intent buildFeedbackIntent(String action) {
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("Must provide valid action");
        }
        final Locale locale = Locale.US;
        // A fixed US locale keeps the digits and separators in the subject the same on every
        // device.
        final SimpleDateFormat SDF_FEEDBACK_SUBJECT = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", locale);

        final String FEEDBACK_SUBJECT_FORMAT = "[Mirroring360 Feedback] %1$s";
        final String FEEDBACK_APP_VERSION = "[App Version]: %1$s\n";
        final String FEEDBACK_APP_FORMAT = "Mirroring360 Sender v%1$s r%2$s";
        final String FEEDBACK_DEVICE_INFO = "[Android Device]: ";
        final String FEEDBACK_DEVICE_FORMAT = "%1$s";
        final String FEEDBACK_LOCALE_LABEL = "[Locale]: ";
        final String FEEDBACK_LOCALE_FORMAT = "%1$s-%2$s";

        final String content =  "------------------------------------------------\n"
                + "Please help to describe the issue(s) or feature(s):\n\n";

        final String deviceInfoString = String.format(locale, FEEDBACK_DEVICE_FORMAT, "" + Build.MANUFACTURER + " " + Build.MODEL + "/" + Build.VERSION.RELEASE + " " + Build.PRODUCT + " (" + Build.DEVICE + " - " + Build.HARDWARE + ")");
        final String deviceFormatString = FEEDBACK_DEVICE_INFO + deviceInfoString + "\n";

        final String appInfoString = String.format(locale, FEEDBACK_APP_FORMAT, BuildInfo.VERSION_NAME, BuildInfo.VERSION_CODE);
        final String appFormatString = String.format(locale, FEEDBACK_APP_VERSION, appInfoString);

        // Built from the default locale, for example "en-US"; an empty country gives "en-".
        final String localeInfoString = String.format(locale, FEEDBACK_LOCALE_FORMAT, Locale.getDefault().getLanguage(), Locale.getDefault().getCountry());
        final String localeFormatString = FEEDBACK_LOCALE_LABEL + localeInfoString + "\n";

        final Date now = new Date();
        final String subject = String.format(locale, FEEDBACK_SUBJECT_FORMAT, SDF_FEEDBACK_SUBJECT.format(now));

        final Intent intent = new Intent(action);
        intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{getFeedbackEmail()});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT   , appFormatString + deviceFormatString + localeFormatString + content);
        File logFile = M360App.logFile(getApplicationContext());
        // The log is attached only if it exists. The FileProvider authority must match a provider
        // declared for this package; getUriForFile throws if the file's path is not covered, and
        // sendFeedback catches that.
        if (logFile != null && logFile.exists()) {
            final String authority = getPackageName() + ".provider";
            Uri logFileUri = FileProvider.getUriForFile(getApplicationContext(), authority, logFile);
            intent.putExtra(Intent.EXTRA_STREAM, logFileUri);
        }
        // FLAG_ACTIVITY_NO_HISTORY keeps the started mail activity out of the back stack once the
        // user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        return intent;
    }

    private String getFeedbackEmail() {
        return "feedback@mail.example";
    }

    /**
     * Only one listener is kept; a later call replaces it, and null restores the default of
     * finishing the activity.
     */
    public void setBackPressListener(MainActivity.BackPressListener backPressListener) {
        this.backPressListener = backPressListener;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setLogo(R.drawable.ic_home_indicator);
        }

        // Pad the toolbar and the bottom container by the window insets
        ViewCompat.setOnApplyWindowInsetsListener(binding.toolbar, (v, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // Only the right padding follows the system-bar or cutout inset; left, top and bottom
            // keep their current values. Returning CONSUMED stops the insets from reaching child
            // views.
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), systemBars.right, v.getPaddingBottom());
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.setOnApplyWindowInsetsListener(binding.bottomContainer, (v, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            // The container's padding is replaced completely: zero on three sides and the bottom
            // inset below.
            v.setPadding(0, 0, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // Bound to the creating thread's looper, which is the main thread here, so
        // MSG_SEND_FEEDBACK starts activities from the UI thread.
        handler = new Handler(Looper.myLooper(), handlerCallback);

        // bind AppService
        serviceCallbacks = new ServiceCallbacks();
        // Both connections use the application context, so they outlive configuration changes only
        // until onDestroy unbinds them.
        serviceCallbacks.bind(getApplicationContext());
        serviceBinder = new ServiceBinder(getApplication());
        serviceBinder.bindAppService();

        // init main fragment
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After recreation the fragment manager restores MainFragment under its tag, so looking it
        // up first prevents a duplicate. executePendingTransactions applies the commit at once
        // rather than later.
        Fragment fragment = fm.findFragmentByTag(MainFragment.FRAGMENT_TAG);
        if (null == fragment) {
            fragment = new MainFragment();
            ft.replace(R.id.fragment_container, fragment, MainFragment.FRAGMENT_TAG);
            ft.commit();
            fm.executePendingTransactions();
        }

        // The callback is always enabled, so the system default never runs. An installed listener
        // decides what happens; otherwise the activity finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (backPressListener != null) {
                    backPressListener.onBackPressed();
                } else {
                    MainActivity.this.finish();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        serviceCallbacks.unbind(getApplicationContext());
        serviceBinder.unbindAppService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_review is hidden in onPrepareOptionsMenu.
        if (item.getItemId() == R.id.menu_review) {
            throw new UnsupportedOperationException();
        } else if (item.getItemId() == R.id.menu_settings) {
            startActivity(new Intent(MainActivity.this, PreferenceViewActivity.class));
        } else if (item.getItemId() == R.id.menu_share) {
            ShareDialogFragment.shareApp(MainActivity.this);
        } else if (item.getItemId() == R.id.menu_feedback) {
            sendFeedback();
        } else if (item.getItemId() == R.id.menu_exit) {
            // Stops the server through the bound client before closing the screen.
            serviceCallbacks.stopServer();
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_review).setVisible(false);
        menu.findItem(R.id.menu_share).setVisible(true);
        menu.findItem(R.id.menu_about).setVisible(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // At most one prompt shows per onStart. If the rating dialog shows, shareChecked stays
        // false, so the share check can still run on a later onStart of the same instance.
        boolean handled = maybeShowRatingDialog();
        if (!handled) {
            maybeShowShareDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private ServiceCallbacks serviceCallbacks;
    /**
     * Registers serviceStateCallback when the remote service connects and unregisters it on
     * disconnect; a null stub is ignored in both cases.
     */
    private class ServiceCallbacks extends ServiceClient {
        @Override
        public void onRemoteConnected(M360Service stub) {
            if (stub == null) {
                return;
            }

            registerServiceCallback(serviceStateCallback);
        }

        @Override
        public void onRemoteDisconnected(M360Service stub) {
            if (stub == null) {
                return;
            }

            unregisterServiceCallback(serviceStateCallback);
        }

        @Override
        public void onRemoteUnbind(M360Service stub) {
        }
    }

    private ServiceBinder serviceBinder;
    /**
     * Connects to AppService in the same process, since the binder is cast to
     * AppService.LocalBinder. The service is configured before requestStartServer is called.
     */
    private class ServiceBinder implements ServiceConnection {
        private final Context context;
        private AppService service;
        private final AppPreferences preferences;

        public ServiceBinder(Context context) {
            this.context = context;
            this.preferences = new AppPreferences(context);
        }

        public void bindAppService() {
            Intent serviceIntent = new Intent(context, AppService.class);
            context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }

        public void unbindAppService() {
            context.unbindService(this);
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((AppService.LocalBinder) binder).getService();
            // Each session holder the service creates is a ForegroundNotifier built with the
            // application context.
            service.setSessionFactory(new ServiceHolder.ServiceFactory() {
                @Override
                public ServiceHolder create() {
                    return new ForegroundNotifier(context);
                }
            });
            service.setQaEnvironment(preferences.isDevBackendEnabled());

            int quality;
            // Compatible mode selects quality 0; otherwise 1.
            if (preferences.isCompatibleMode()) {
                quality = 0;
            } else {
                quality = 1;
            }
            service.setVideoQuality(quality);
            service.requestStartServer();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    }

    private final IM360Callback serviceStateCallback = new IM360Callback.Stub() {
        @Override
        public void notifyStatus(int cmd, int param) {
            // cmd is used as an ordinal of ServiceState; a value outside the enum's range throws
            // ArrayIndexOutOfBoundsException. param is not read, and only STOPPED acts, by
            // finishing the activity.
            ServiceTypes.ServiceState state = ServiceTypes.ServiceState.values()[cmd];
            switch (state) {
                case STOPPED:
                    finish();
                    break;

                default:
                    break;
            }
        }
    };


    private BackPressListener backPressListener;

    public interface BackPressListener {
        void onBackPressed();
    }
}
