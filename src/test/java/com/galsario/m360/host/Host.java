/*
 * Plays the Android system's part around the app in Robolectric tests. The constructor registers a
 * pass-through H.264 encoder, sets a device ID and the camera and touch features, and creates
 * AppService once, answering both of the app's bind intents with its binders. launch starts the
 * launcher activity. settle then advances the main looper's clock in steps: it builds every
 * activity the app starts in its own package, hands started-service intents to onStartCommand, and
 * destroys finished activities. The last running activity is the top one. waitFor,
 * mirrorFirstListed and grantScreenCapture build on these to take a test through a mirroring
 * session.
 */
package com.galsario.m360.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galsario.m360.AppService;
import com.galsario.m360.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Does what Android does for the app and no more: gives the device an H.264 encoder, binds the
 * app's service for the intents the app binds, starts the activities the app starts, and lets the
 * main looper and its clock run.
 */
public final class Host {
    /**
     * Robolectric's application for the current test, so a Host must be built inside a running
     * test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The single AppService instance. It answers binds and start commands for the Host's whole
     * life, and tests read its private fields by reflection.
     */
    public AppService service;
    /**
     * Controllers of activities that are built and not yet destroyed, in start order; the last one
     * is the top activity.
     */
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
    /**
     * Start IDs passed to onStartCommand, 1 for the first command and rising by one with each
     * command.
     */
    private int startId;

    public Host() {
        // The device's identity, which every Android device has.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
        addVideoEncoder();
        // A phone's camera and touch screen.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        // Runs last, so the encoder and features are in place before AppService is created.
        bindServices();
    }

    /** The device's H.264 encoder: listed with its capabilities, and passing its input through. */
    private static void addVideoEncoder() {
        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 4096, 2304);
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel41;
        // Lists the codec so MediaCodecList finds an AVC encoder with baseline profile, level 4.1
        // and surface input.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("c2.android.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(avc).setIsEncoder(true)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {baseline})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .build())
                .build());
        // Encoders created for AVC copy each input buffer to the output unchanged, with 65536-byte
        // buffers, so the pipeline runs without real encoding.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
    }

    /** Creates AppService, as Android would on the first bind, and answers both of its binds. */
    private void bindServices() {
        // create() runs onCreate once, as the first bind would.
        service = Robolectric.buildService(AppService.class).create().get();
        ShadowApplication shadow = shadowOf(app);
        // As on Android, unbinding does not call the connection's onServiceDisconnected.
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        ComponentName name = new ComponentName(app, AppService.class);
        Intent local = new Intent(app, AppService.class);
        // Each bind intent is answered with the binder onBind returns for that intent, so the
        // local bind and the ACTION_BIND in the app's package each get their own answer.
        shadow.setComponentNameAndServiceForBindServiceForIntent(local, name, service.onBind(local));
        Intent remote = new Intent(AppService.ACTION_BIND).setPackage(app.getPackageName());
        shadow.setComponentNameAndServiceForBindServiceForIntent(remote, name, service.onBind(remote));
    }

    /** Starts the app from the launcher intent its manifest declares and lets it come to rest. */
    public Activity launch() {
        // Null when the manifest declares no launcher activity, in which case start fails with a
        // NullPointerException.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent);
        return settle();
    }

    private void start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() runs create, start, postCreate, resume and visible, so the activity is on
            // screen before settle runs.
            running.add(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            // A component naming a class that is not on the test classpath fails the test.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper for a few seconds of clock time, following every activity started and
     * handing every service start to AppService.
     */
    public Activity settle() {
        // 20 rounds of 500 ms advance the looper's clock by 10 s in all. This is clock time, not
        // real time, so work on other threads may not finish within it, and that is what waitFor
        // is for.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null) {
                // Only the app's own activities are built. Other starts, such as a chooser, are
                // consumed and dropped, so a test that wants such an intent must read it before
                // calling settle.
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    start(next);
                }
                next = shadowOf(app).getNextStartedActivity();
            }
            Intent command = shadowOf(app).getNextStartedService();
            while (command != null) {
                // Each command gets flags 0 and a fresh start ID.
                service.onStartCommand(command, 0, ++startId);
                command = shadowOf(app).getNextStartedService();
            }
            // Runs every round, so an activity that finishes during one round is off the list
            // before the next.
            reapFinished();
        }
        return top();
    }

    /**
     * Lets real time pass, running the main looper, until the condition holds or the seconds run
     * out; returns whether it holds.
     */
    public boolean waitFor(java.util.function.BooleanSupplier condition, int seconds) throws InterruptedException {
        // Waits on the wall clock, unlike settle, because the condition may hang on other threads
        // such as the receiver's sockets. Each pass idles the looper for 100 ms of clock time,
        // then sleeps 50 ms of real time.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still counts.
        return condition.getAsBoolean();
    }

    /** Taps the first receiver listed on the main screen and grants the screen-capture consent. */
    public void mirrorFirstListed(Activity main) throws InterruptedException {
        ListView list = main.findViewById(R.id.device_list);
        // Allows discovery up to 20 real seconds to list a receiver.
        if (!waitFor(() -> list.getAdapter().getCount() > 0, 20)) {
            throw new AssertionError("no receiver listed");
        }
        // settle lets the app react to the click and ask for capture consent before it is granted.
        shadowOf(list).performItemClick(0);
        settle();
        grantScreenCapture(main);
    }

    /**
     * Answers the screen-capture consent the app asked for with "Start now"; false when the app
     * has not asked. Other requests, such as for permissions, and plain starts are passed over.
     */
    public boolean grantScreenCapture(Activity main) {
        for (ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult(); request != null;
                request = shadowOf(main).getNextStartedActivityForResult()) {
            // Plain starts come here with a negative requestCode, and permission requests carry
            // the PERMISSIONS action. The first other request is answered with RESULT_OK and a
            // bare intent. Requests passed over are consumed and not seen again.
            if (request.requestCode >= 0 && !PERMISSIONS.equals(request.intent.getAction())) {
                shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent("consent"));
                return true;
            }
        }
        return false;
    }

    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    private void reapFinished() {
        // Walks a copy of the list, so that removing destroyed controllers does not disturb the
        // loop.
        for (ActivityController<? extends Activity> c : new ArrayList<>(running)) {
            // A finishing activity is paused, stopped and destroyed, as the system would do; once
            // destroyed it leaves the list, and the one below becomes top.
            if (c.get().isFinishing() && !c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
            if (c.get().isDestroyed()) {
                running.remove(c);
            }
        }
    }

    /** The activity that is on top, or null when the app has closed. */
    public Activity top() {
        return running.isEmpty() ? null : running.get(running.size() - 1).get();
    }

    /** The texts of the visible text views under view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A view that is not VISIBLE is skipped with all its children, so texts inside hidden
        // groups are not listed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    public static void writePng(View view, String path) throws IOException {
        // Each side is at least 1 because createBitmap rejects zero sizes, for example for a view
        // not yet laid out; such a view gives a 1x1 picture.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
