/*
 * An Android service that acts as a screen-mirroring sender. startServer and stopServer move the
 * server state, Bonjour browsing runs while event listeners are registered, and startMirroring
 * opens a MirrorStream to the chosen receiver. Most work is posted to the main-thread handler, so
 * binder calls arriving on other threads are serialized there; blocking steps such as stopping
 * video and audio, closing the stream and writing heartbeats run on short-lived threads. A session
 * moves from STOPPED to STARTING (connect, possibly a password through setSessionKey), then to
 * STARTED once the receiver reports its size (video, optional audio, a heartbeat every second),
 * and back through endSession.
 */
package com.galsario.m360;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import android.text.TextUtils;

import com.galsario.m360.audio.ProjectionAudioCapture;
import com.galsario.m360.bonjour.BonjourDiscovery;
import com.galsario.m360.bonjour.JmdnsBonjourDiscovery;
import com.galsario.m360.service.AirplayBean;
import com.galsario.m360.service.IM360Callback;
import com.galsario.m360.service.IM360EventListener;
import com.galsario.m360.service.IM360MirrorAssistCallback;
import com.galsario.m360.service.M360Service;
import com.galsario.m360.service.ServiceTypes.CodecType;
import com.galsario.m360.service.ServiceTypes.ServiceState;
import com.galsario.m360.preference.AppPreferences;
import com.galsario.m360.video.ProjectionVideoSource;
import com.galsario.m360.video.VideoController;
import com.galsario.m360.video.VideoPipeline;
import com.galsario.utils.network.LegacyNetworkMonitor;
import com.galsario.utils.network.NetworkListener;
import com.galsario.utils.network.NetworkMonitor;
import com.galsario.media.video.CodecFactory;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The session service. Explicit binds get a LocalBinder; binds for the action
 * com.galsario.m360.service.external.BIND get the M360Service stub. It holds the server state and
 * the mirroring session's state and reports each to its callback list; a callback that registers
 * is told the current state at once. Every report is posted to the main thread.
 */
public class AppService extends Service {
    private final Logger log = LoggerFactory.getLogger("ST-M360");

    /**
     * onBind compares the incoming action with this string to choose between the remote stub and
     * the local binder.
     */
    public static final String ACTION_BIND = "com.galsario.m360.service.external.BIND";
    /**
     * These are start-command actions. CLOSE stops the whole server, while PAUSE and RESUME act
     * only on a running session.
     */
    public static final String ACTION_CLOSE = "com.galsario.m360.action.CLOSE";
    public static final String ACTION_PAUSE = "com.galsario.m360.action.PAUSE";
    public static final String ACTION_RESUME = "com.galsario.m360.action.RESUME";

    /** Session codes the UI reads. */
    public static final int CODE_PASSWORD = -1;
    /**
     * The code travels as the second argument of notifyStatus, where 0 means no error; a non-null
     * errorCode from the stream's onStopped also reaches clients unchanged.
     */
    public static final int CODE_FAILED = -2;
    public static final int CODE_REJECTED = -3;
    public static final int CODE_NOT_SUPPORTED = -5;
    public static final int CODE_BUSY = -6;
    public static final int CODE_PROTOCOL = -7;

    /**
     * All state fields are read and written from this main-thread handler, which is what keeps
     * binder and network callbacks from racing each other.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocalBinder localBinder = new LocalBinder();
    /**
     * statusCallbacks receive server state, sessionCallbacks receive session state, and
     * eventListeners receive discovery results; RemoteCallbackList drops binders whose process has
     * died.
     */
    private final RemoteCallbackList<IM360Callback> statusCallbacks = new RemoteCallbackList<>();
    private final RemoteCallbackList<IM360Callback> sessionCallbacks = new RemoteCallbackList<>();
    private final RemoteCallbackList<IM360EventListener> eventListeners = new RemoteCallbackList<>();
    private BonjourDiscovery discovery;
    private WifiManager.MulticastLock multicastLock;
    /**
     * True between startDiscovery and stopDiscovery; it keeps both from acting twice.
     */
    private boolean discovering;

    private ServiceState serverState = ServiceState.INITIALIZED;
    private ServiceState sessionState = ServiceState.STOPPED;

    /**
     * A holder is created only if a factory was set before startServer runs.
     */
    private ServiceHolder.ServiceFactory sessionFactory;
    /**
     * Receives lifecycle hooks from this service; stopServer clears it, so the next start creates
     * a new one.
     */
    private ServiceHolder holder;

    private boolean qaEnvironment;
    /**
     * These defaults apply when the setters are not called. Values are passed to the video
     * pipeline as they are, with no range check here.
     */
    private int videoQuality = 1;
    private int width = 1280;
    private int height = 720;
    private int bitrate;
    private int frameRate = -1;
    private int audioMode;
    private CodecType encoder = CodecType.DEFAULT;
    private int orientation = 1;
    private int latencyMode;
    /**
     * Comes either from setMediaProjection or from the consent Intent in startMirroring;
     * endSession stops it and clears it.
     */
    private MediaProjection mediaProjection;

    /**
     * The receiver of the current or most recent session; endSession does not clear it.
     */
    private AirplayBean target;
    /**
     * The stream currently in use; a SessionListener delivers reports only while its own stream is
     * still this one.
     */
    private MirrorStream stream;
    private boolean paused;
    private MirrorFrameSink sink;
    /**
     * The last password passed to connectStream; startAudio reuses it for the audio connection.
     */
    private String password;
    private RaopClient audio;
    private SessionManager assist;
    private NetworkMonitor network;

    /**
     * Becomes true at the first non-empty address report of a session, and startMirroring resets
     * it to false for each new session.
     */
    private boolean online;

    /** Losing every network the session had ends it as offline. */
    private final NetworkListener networkListener = addresses -> {
        if (!addresses.isEmpty()) {
            online = true;
        } else if (online && sessionState == ServiceState.STARTED) {
            endSession(CODE_NOT_SUPPORTED);
        }
    };
    private VideoController video;
    private HandlerThread videoThread;

    /**
     * In-process clients use this binder to get the service object and call its setters directly.
     */
    public class LocalBinder extends Binder {
        public AppService getService() {
            return AppService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // An intent with no action, or with any other action, gets the local binder.
        return ACTION_BIND.equals(intent.getAction()) ? remote : localBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand guards against a null intent, which then matches no action.
        final String action = intent != null ? intent.getAction() : null;
        log.debug("action:{}", action);
        if (ACTION_CLOSE.equals(action)) {
            stopServer();
        } else if (ACTION_PAUSE.equals(action)) {
            pauseSession();
        } else if (ACTION_RESUME.equals(action)) {
            resumeSession();
        }
        // With START_NOT_STICKY, the system does not recreate the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        log.debug("");
        stopServer();
        // kill unregisters every callback in the list, so later broadcasts on it reach no one.
        statusCallbacks.kill();
        eventListeners.kill();
        sessionCallbacks.kill();
        super.onDestroy();
    }

    public void setSessionFactory(ServiceHolder.ServiceFactory factory) {
        this.sessionFactory = factory;
    }

    public void setQaEnvironment(boolean qaEnvironment) {
        this.qaEnvironment = qaEnvironment;
    }

    /**
     * Video settings like this are read only in startVideo, so a change made mid-session takes
     * effect at the next session.
     */
    public void setVideoQuality(int quality) {
        this.videoQuality = quality;
    }

    public void setResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setAudioMode(int audioMode) {
        this.audioMode = audioMode;
    }

    public void setEncoder(CodecType encoder) {
        this.encoder = encoder;
    }

    /**
     * 1 for landscape, 0 for portrait.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setLatencyMode(int latencyMode) {
        this.latencyMode = latencyMode;
    }

    /**
     * A non-null consent Intent passed to startMirroring replaces this projection.
     */
    public void setMediaProjection(MediaProjection projection) {
        this.mediaProjection = projection;
    }

    /**
     * No hardware verifier exists in this build, so the check reports INVALID.
     */
    public AppJNI.VerifyResult getHardwareType() {
        return AppJNI.VerifyResult.INVALID;
    }

    public void requestStartServer() {
        startServer();
    }

    private void startServer() {
        // A second start while STARTING or STARTED does nothing.
        if (serverState == ServiceState.STARTING || serverState == ServiceState.STARTED) {
            return;
        }
        setServerState(ServiceState.STARTING);
        // Starting the service on itself keeps it running after clients unbind, until stopServer
        // calls stopSelf.
        startService(new Intent(this, AppService.class));
        if (holder == null && sessionFactory != null) {
            holder = sessionFactory.create();
            holder.setService(this);
        }
        if (holder != null) {
            holder.onStart();
        }
        // STARTED is reported even when there is no factory and so no holder.
        setServerState(ServiceState.STARTED);
    }

    private void stopServer() {
        if (serverState != ServiceState.STARTED) {
            return;
        }
        setServerState(ServiceState.STOPPING);
        // The session ends first, so the holder gets onDisconnect before onStop and onReset.
        stopSession();
        stopDiscovery();
        if (holder != null) {
            holder.onStop();
            holder.onReset();
            holder = null;
        }
        setServerState(ServiceState.STOPPED);
        stopSelf();
    }

    /**
     * Browses for receivers on this device's address: the first IPv4 address of an interface that
     * is up, loopback left out. The system property m360.discovery.address, when set, names the
     * address instead.
     */
    private void startDiscovery() {
        // Needs the server to be STARTED. Its only caller is addEventListener, so browsing begins
        // with the first listener added after the server is up.
        if (discovering || serverState != ServiceState.STARTED) {
            return;
        }
        discovering = true;
        // The discovery object and its thread are created once and reused; later starts and stops
        // only call open and close.
        if (discovery == null) {
            discovery = new JmdnsBonjourDiscovery(this);
            discovery.setListener(bonjourListener);
            discovery.startThread();
        }
        if (multicastLock == null) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifi.createMulticastLock("m360-discovery");
            // Without reference counting, a single release undoes any number of acquires, so
            // repeated start and stop cycles never leave the lock held.
            multicastLock.setReferenceCounted(false);
        }
        multicastLock.acquire();
        // The address passed here can be null when neither the property nor any IPv4 address is
        // available.
        discovery.open(discoveryAddress());
    }

    private void stopDiscovery() {
        if (discovering) {
            discovering = false;
            discovery.close();
            multicastLock.release();
        }
    }

    private InetAddress discoveryAddress() {
        try {
            // The property may hold a host name or a literal address; if it cannot be resolved,
            // the result is null.
            final String configured = System.getProperty("m360.discovery.address");
            if (configured != null) {
                return InetAddress.getByName(configured);
            }
            // IPv6 addresses from the monitor are skipped.
            for (NetworkMonitor.NetworkAddress na : new LegacyNetworkMonitor(this).collect()) {
                if (na.address instanceof Inet4Address) {
                    return na.address;
                }
            }
        } catch (UnknownHostException e) {
            log.warn("No address for discovery - {}", e.getMessage());
        }
        return null;
    }

    private final BonjourDiscovery.Listener bonjourListener = new BonjourDiscovery.Listener() {
        @Override
        public void onServiceRemoved(String serviceName, String serviceType, String deviceId) {
            // A removal is sent with only the name and device id, and it reaches listeners as
            // onItemUpdated because added is false.
            AirplayBean bean = new AirplayBean();
            bean.setName(serviceName);
            bean.setDeviceId(deviceId);
            broadcastEvent(bean, false, -1);
        }

        @Override
        public void onDeviceFound(BonjourDiscovery.DeviceServiceInfo info) {
            // One receiver can announce both its video and its audio service, which produces two
            // onItemAdded calls, each carrying one port.
            AirplayBean bean = toBean(info.name, info.deviceId, info.address, info.auth);
            bean.setAirplayPort(info.port);
            broadcastEvent(bean, true, -1);
        }

        @Override
        public void onAudioServiceFound(BonjourDiscovery.AudioServiceInfo info) {
            AirplayBean bean = toBean(info.name, info.deviceId, info.address, info.auth);
            bean.setRaopPort(info.port);
            broadcastEvent(bean, true, -1);
        }

        @Override
        public void onStateChanged(BonjourDiscovery.ConnectionState state) {
            // A null bean routes this to onStateChanged, carrying the state's ordinal.
            broadcastEvent(null, false, state.ordinal());
        }
    };

    private static AirplayBean toBean(String name, String deviceId, InetAddress address, boolean auth) {
        AirplayBean bean = new AirplayBean();
        bean.setName(name);
        bean.setDeviceId(deviceId);
        bean.setAddress(address.getHostAddress());
        bean.setAuth(auth);
        return bean;
    }

    /**
     * Hands a found (added) or lost receiver, or with a null bean a discovery state, to every
     * event listener, on the main thread.
     */
    private void broadcastEvent(final AirplayBean bean, final boolean added, final int state) {
        // Posting to the main thread keeps beginBroadcast and finishBroadcast pairs from
        // overlapping, because RemoteCallbackList does not allow nested broadcasts.
        handler.post(() -> {
            int n = eventListeners.beginBroadcast();
            for (int i = 0; i < n; i++) {
                IM360EventListener listener = eventListeners.getBroadcastItem(i);
                try {
                    if (bean == null) {
                        listener.onStateChanged(state);
                    } else if (added) {
                        listener.onItemAdded(bean);
                    } else {
                        listener.onItemUpdated(bean);
                    }
                } catch (RemoteException e) {
                    log.warn("Failed to notify discovery - {}", e.getMessage());
                }
            }
            eventListeners.finishBroadcast();
        });
    }

    /**
     * Starts mirroring to device with the screen-capture consent the user gave: connects the
     * mirroring stream and reports STARTING, then STARTED once the receiver has told its size.
     */
    private void startMirroring(AirplayBean device, int resultCode, Intent data) {
        // The current session continues, and its state is reported again with CODE_BUSY.
        if (sessionState != ServiceState.STOPPED) {
            setSessionState(sessionState, CODE_BUSY);
            return;
        }
        // target must be set before connectStream, which reads its address, ports and relay data.
        target = device;
        paused = false;
        setSessionState(ServiceState.STARTING, 0);
        online = false;
        // A new monitor is created for each session, and endSession stops and releases it.
        network = new LegacyNetworkMonitor(this);
        network.addListener(networkListener);
        network.startMonitoring();
        // With no consent Intent, the projection from setMediaProjection is used.
        if (data != null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(resultCode, data);
        }
        // The first attempt carries no password. onAuthRequired then leads clients to
        // setSessionKey, which connects again with the key.
        connectStream(null);
    }

    private void connectStream(String password) {
        this.password = password;
        final AppPreferences preferences = new AppPreferences(this);
        final MirrorStream mirror = new MirrorStream(getString(R.string.app_name), BuildInfo.VERSION_NAME,
                DeviceIds.getDeviceId(this));
        mirror.setListener(new SessionListener(mirror));
        mirror.setClientName(preferences.getDeviceName());
        // The relay is used only when the receiver carries a non-empty relay key.
        if (!TextUtils.isEmpty(target.getRelayKey())) {
            mirror.setRelay(target.getRelayAddr(), target.getRelayPort(), target.getRelayKey());
        }
        // stream is assigned before connect, so reports from this mirror already pass the stream
        // check in onMain.
        stream = mirror;
        mirror.connect(target.getAddress(), target.getAirplayPort(), password);
    }

    /**
     * Follows one connection of the mirroring stream; reports from a connection that has been
     * replaced or closed are dropped.
     */
    private class SessionListener implements MirrorStream.MirrorListener {
        private final MirrorStream mirror;

        SessionListener(MirrorStream mirror) {
            this.mirror = mirror;
        }

        private void onMain(Runnable action) {
            handler.post(() -> {
                // The check runs on the main thread when the report is delivered, so reports from
                // a stream that setSessionKey replaced or endSession cleared are ignored.
                if (stream == mirror) {
                    action.run();
                }
            });
        }

        @Override
        public void onRejected() {
            onMain(() -> endSession(CODE_REJECTED));
        }

        @Override
        public void onAuthRequired(String realm, String nonce) {
            // The session stays STARTING and carries CODE_PASSWORD so a client can ask for the
            // key; realm and nonce are not used here.
            onMain(() -> setSessionState(ServiceState.STARTING, CODE_PASSWORD));
        }

        @Override
        public void onStopped(Integer errorCode) {
            // With an errorCode, that code is used as is. With none, a STARTED session ends with
            // 0, and one that was still STARTING ends with CODE_FAILED.
            onMain(() -> endSession(errorCode != null ? errorCode
                    : sessionState == ServiceState.STARTED ? 0 : CODE_FAILED));
        }

        @Override
        public void onSizeChanged(int width, int height) {
            onMain(() -> {
                log.info("receiver size {}x{}", width, height);
                // The sink must exist before startVideo, which hands it to the pipeline.
                sink = new MirrorFrameSink(mirror, width, height);
                startVideo(width, height);
                startAudio();
                new AppPreferences(AppService.this).incrementSessionCount();
                // STARTED is reported only after video and audio have been set up.
                setSessionState(ServiceState.STARTED, 0);
                if (holder != null) {
                    holder.onConnect();
                }
                // The first heartbeat goes out one second after the session starts.
                handler.postDelayed(sendHeartbeat, 1000);
            });
        }
    }

    /**
     * Captures the screen through the session's projection and encodes it with the chosen
     * settings into the sink, letterboxed into the receiver's size.
     */
    private void startVideo(int receiverWidth, int receiverHeight) {
        // Each session gets its own video thread, and stopVideo ends it.
        videoThread = new HandlerThread("Video");
        videoThread.start();
        final VideoPipeline pipeline = new VideoPipeline(this, videoThread.getLooper());
        pipeline.setVideoSource(new ProjectionVideoSource(mediaProjection));
        // The configured width and height are the capture size, while the receiver's reported size
        // is the upper limit.
        pipeline.setDisplaySize(new Point(width, height));
        pipeline.setMaxSize(new Point(receiverWidth, receiverHeight));
        pipeline.setQuality(videoQuality);
        pipeline.setBitrate(bitrate);
        // The pipeline starts out with the device's own (HW) encoder.
        if (encoder == CodecType.GOOGLE) {
            pipeline.setCodecType(CodecFactory.CodecType.SW);
        }
        pipeline.setFrameRate(frameRate);
        pipeline.start(sink);
        video = pipeline;
    }

    private void stopVideo() {
        // The fields are captured and then cleared, so a new session can start while the old
        // pipeline stops on its own thread.
        final VideoController pipeline = video;
        final HandlerThread thread = videoThread;
        video = null;
        videoThread = null;
        if (pipeline != null) {
            new Thread(() -> {
                pipeline.stop();
                // quitSafely runs after stop returns, so messages already queued for the pipeline
                // are still handled.
                thread.quitSafely();
            }, "VideoStop").start();
        }
    }

    /**
     * The mirror-assist client, pointed at the backend a setting names: the system property
     * m360.backend.url, or m360.backend.qa.url when the test backend is chosen. Its probes
     * introduce the sender by its device name, and their outcome goes to reporter.
     */
    private SessionManager assist(IM360MirrorAssistCallback reporter) {
        // One client is reused; URL, device name and reporter are applied again on every call, so
        // the latest values win.
        if (assist == null) {
            assist = new SessionManager(getApplicationContext());
        }
        assist.setUrl(System.getProperty(qaEnvironment ? "m360.backend.qa.url" : "m360.backend.url"));
        assist.setDeviceName(new AppPreferences(this).getDeviceName());
        assist.setReporter(reporter);
        return assist;
    }

    /**
     * With an audio source chosen, sends the sound too: the native sender connects to the
     * receiver's audio port and pulls the PCM it sends from the capture it asks AppJNI for.
     */
    private void startAudio() {
        // Returns without audio when no source is chosen or the receiver gave no audio port, for
        // example when only its video service was found.
        if (audioMode == AppPreferences.AUDIO_SOURCE_NONE || target.getRaopPort() == 0) {
            return;
        }
        // Copies taken here let the provider keep this session's projection and source even if the
        // fields change later.
        final MediaProjection projection = mediaProjection;
        final int source = audioMode;
        AppJNI.setContext(this);
        AppJNI.setHandler(handler);
        // The provider is a factory, so a new capture is created each time the native side asks
        // for one.
        AppJNI.setAudioCaptureProvider(() -> new ProjectionAudioCapture(projection, source));
        final RaopClient client = new RaopClient(getString(R.string.app_name), BuildInfo.VERSION_NAME,
                DeviceIds.getDeviceId(this));
        client.setAddress(target.getAddress());
        client.setPort(target.getRaopPort());
        client.setDeviceName(new AppPreferences(this).getDeviceName());
        client.setListener(new RaopClient.Listener() {
            @Override
            public void onConnected() {
                log.info("audio connected");
            }

            @Override
            public void onNotFound() {
                log.warn("audio refused by the receiver");
            }

            @Override
            public void onClosed() {
                log.info("audio closed");
            }

            @Override
            public void onAuthChallenge(String realm, String nonce) {
                log.warn("audio needs a password");
            }
        });
        client.setConnected(true);
        // The same password that opened the video stream is used here.
        client.start(password);
        audio = client;
    }

    private void stopAudio() {
        final RaopClient client = audio;
        audio = null;
        if (client != null) {
            // close runs off the main thread, and the capture provider is cleared only after close
            // returns.
            new Thread(() -> {
                client.close();
                AppJNI.setAudioCaptureProvider(null);
            }, "AudioStop").start();
        }
    }

    /**
     * One heartbeat packet a second keeps the stream alive and finds out when the receiver has
     * gone: the write then fails and the stream reports that it stopped.
     */
    private final Runnable sendHeartbeat = new Runnable() {
        @Override
        public void run() {
            // A local copy is used because endSession may set sink to null at any point between
            // heartbeats.
            final MirrorFrameSink packets = sink;
            // Rescheduling stops once the session is no longer STARTED or the sink is gone.
            if (packets != null && sessionState == ServiceState.STARTED) {
                // The write is network I/O, which Android does not allow on the main thread.
                new Thread(() -> {
                    try {
                        packets.sendHeartbeat();
                    } catch (IOException e) {
                        log.warn("Failed to send heartbeat - {}", e.getMessage());
                    }
                }, "Heartbeat").start();
                // The next heartbeat is scheduled whatever this write's outcome is.
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Ends the session with code: closes the stream, drops the projection and reports STOPPED.
     */
    private void endSession(int code) {
        // A second call, for example from a late stream report, does nothing.
        if (sessionState == ServiceState.STOPPED) {
            return;
        }
        handler.removeCallbacks(sendHeartbeat);
        if (network != null) {
            // The monitor is stopped early, so losing the network cannot call endSession again.
            network.stopMonitoring();
            network.removeListener(networkListener);
            network = null;
        }
        stopVideo();
        sink = null;
        stopAudio();
        final MirrorStream mirror = stream;
        stream = null;
        if (mirror != null) {
            new Thread(mirror::close, "MirrorClose").start();
        }
        if (mediaProjection != null) {
            // After this, a new session needs a fresh consent Intent or a new setMediaProjection
            // call.
            mediaProjection.stop();
            mediaProjection = null;
        }
        // onDisconnect is called only for sessions that reached STARTED, which are the same
        // sessions whose holder got onConnect.
        if (holder != null && sessionState == ServiceState.STARTED) {
            holder.onDisconnect();
        }
        if (code != 0 && sessionState == ServiceState.STARTED) {
            // The session screen shows why while it is still up; STOPPED then takes it down.
            setSessionState(ServiceState.STARTED, code);
            // For example, losing the network while STARTED reports STARTED with
            // CODE_NOT_SUPPORTED and then STOPPED with 0, whereas a rejection while STARTING
            // reports a single STOPPED with CODE_REJECTED.
            code = 0;
        }
        setSessionState(ServiceState.STOPPED, code);
    }

    private void stopSession() {
        endSession(0);
    }

    private void setSessionKey(String key) {
        // A key is accepted only while a session is STARTING; at any other time it is ignored.
        if (target != null && sessionState == ServiceState.STARTING) {
            connectStream(key);
        }
    }

    private void pauseSession() {
        // sink and video are non-null here, because both are set before the session reports
        // STARTED.
        if (sessionState == ServiceState.STARTED && !paused) {
            paused = true;
            sink.setPaused(true);
            video.pause();
            if (audio != null) {
                AppJNI.pause();
            }
            if (holder != null) {
                holder.onPause();
            }
        }
    }

    private void resumeSession() {
        if (sessionState == ServiceState.STARTED && paused) {
            paused = false;
            sink.setPaused(false);
            video.resume();
            if (audio != null) {
                AppJNI.resume();
            }
            if (holder != null) {
                holder.onResume();
            }
        }
    }

    private void setServerState(ServiceState state) {
        log.info("server {}", state);
        serverState = state;
        // Server state changes go only to statusCallbacks, always with code 0.
        broadcast(statusCallbacks, state, 0);
    }

    void setSessionState(ServiceState state, int code) {
        log.info("session {} code {}", state, code);
        sessionState = state;
        // The state is reported even when it has not changed, which is what lets startMirroring
        // resend the current state with CODE_BUSY.
        broadcast(sessionCallbacks, state, code);
    }

    private void broadcast(final RemoteCallbackList<IM360Callback> list, final ServiceState state, final int code) {
        handler.post(() -> {
            int n = list.beginBroadcast();
            for (int i = 0; i < n; i++) {
                notify(list.getBroadcastItem(i), state, code);
            }
            list.finishBroadcast();
        });
    }

    private void notify(IM360Callback callback, ServiceState state, int code) {
        try {
            // The state is sent as its ordinal, so clients have to decode it with the same enum
            // order.
            callback.notifyStatus(state.ordinal(), code);
        } catch (RemoteException e) {
            log.warn("Failed to notify - {}", e.getMessage());
        }
    }

    private void register(RemoteCallbackList<IM360Callback> list, final IM360Callback callback) {
        // register returns false for a binder that is already registered or already dead, and then
        // no initial state is sent.
        if (callback != null && list.register(callback)) {
            final boolean server = list == statusCallbacks;
            // The state is read when the posted task runs, so the new client gets the value
            // current at that moment.
            handler.post(() -> notify(callback, server ? serverState : sessionState, 0));
        }
    }

    /**
     * Stub methods run on binder threads; the ones that change state post their work to the
     * main-thread handler.
     */
    private final M360Service.Stub remote = new M360Service.Stub() {
        @Override
        public void resume() {
            // resume starts the whole server and pause stops it, unlike ACTION_PAUSE and
            // ACTION_RESUME, which act on the session.
            handler.post(AppService.this::startServer);
        }

        @Override
        public void pause() {
            handler.post(AppService.this::stopServer);
        }

        @Override
        public void addEventListener(IM360EventListener listener) {
            // Each newly registered listener posts startDiscovery, which returns early if browsing
            // is already running.
            if (listener != null && eventListeners.register(listener)) {
                handler.post(AppService.this::startDiscovery);
            }
        }

        @Override
        public void removeEventListener(IM360EventListener listener) {
            // Browsing stops only when the last listener is unregistered.
            if (listener != null && eventListeners.unregister(listener)
                    && eventListeners.getRegisteredCallbackCount() == 0) {
                handler.post(AppService.this::stopDiscovery);
            }
        }

        @Override
        public void registerStatusCallback(IM360Callback callback) {
            register(statusCallbacks, callback);
        }

        @Override
        public void unregisterStatusCallback(IM360Callback callback) {
            statusCallbacks.unregister(callback);
        }

        @Override
        public void registerCallback(IM360Callback callback) {
            register(sessionCallbacks, callback);
        }

        @Override
        public void unregisterCallback(IM360Callback callback) {
            sessionCallbacks.unregister(callback);
        }

        @Override
        public void sendRequest(AirplayBean device, String smode, int resultCode, Intent data) {
            // smode is not read.
            handler.post(() -> startMirroring(device, resultCode, data));
        }

        @Override
        public void bindSession(String code, IM360MirrorAssistCallback callback, boolean secure) {
            handler.post(() -> {
                // secure selects assistSession instead of connect; both calls receive this service
                // and the code.
                if (secure) {
                    assist(callback).assistSession(AppService.this, code);
                } else {
                    assist(callback).connect(AppService.this, code);
                }
            });
        }

        @Override
        public void startSession(String host, int port, String deviceId, String mirrorId,
                                 IM360MirrorAssistCallback callback) {
            handler.post(() -> assist(callback).sendEvent(AppService.this, host, port, deviceId, mirrorId));
        }

        @Override
        public void stopSession(String reason) {
            // reason is not read, and the session ends with code 0.
            handler.post(AppService.this::stopSession);
        }

        @Override
        public void setSessionKey(String key) {
            handler.post(() -> AppService.this.setSessionKey(key));
        }

        @Override
        public String getVersion() {
            return BuildInfo.VERSION_NAME;
        }

        @Override
        public void sendCommand(int cmd, int arg, String extra) {
            // Only command 6 has an effect: arg is used as an index into CodecType's declaration
            // order and replaces encoder, which startVideo reads next time. An arg outside that
            // range throws, and extra is not read.
            if (cmd == 6) {
                encoder = CodecType.values()[arg];
            }
        }
    };
}
