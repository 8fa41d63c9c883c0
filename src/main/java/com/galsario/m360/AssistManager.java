/*
 * Runs connection attempts to a mirroring receiver and reports only the first one that succeeds.
 * Session details come from a decrypted QR payload, a direct host and port, or a service-token
 * lookup, and each becomes a handshake run as either a LAN probe or a relay probe. Probes and the
 * token request report back through MirrorTaskCallback and the token callback into reportSuccess
 * or reportError. These share the probe list, the kept sessions, the merged error and the quit
 * flag. A success stops every probe and the token request, while a failure reaches the remote
 * callback only when no probe is running, no request is pending and no session has succeeded.
 */
package com.galsario.m360;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongServiceTokenJson;
import com.galsario.fulong.task.FulongTask;
import com.galsario.fulong.task.ServiceTokenTask;
import com.galsario.m360.assist.AirplayHandshakeBean;
import com.galsario.m360.assist.AssistSessionBean;
import com.galsario.m360.security.AesCipher;
import com.galsario.m360.service.AirplayBean;
import com.galsario.m360.service.IM360MirrorAssistCallback;
import strings.StringTable;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * run multiple tasks, report the first and only one result
 */
public class AssistManager {
    private static final Logger LOG = LoggerFactory.getLogger("ST-M360");

    /**
     * Holds the single error message that will be shown, plus whether that message came from a
     * relay probe, so relay errors can take precedence over LAN errors.
     */
    private class HandshakeError {
        boolean relay;
        String error;

        public HandshakeError(boolean relay, String error) {
            this.relay = relay;
            this.error = error;
        }

        @Override
        public String toString() {
            return "HandshakeError{" +
                    "isRelay=" + relay +
                    ", error='" + error + '\'' +
                    '}';
        }
    }

    /**
     * Set by stopAll; once true, no new probes are launched and token callbacks are ignored.
     */
    private boolean quit = false;
    private final String clientName;
    private final Resources resources;
    private final FulongContext fulongClient;
    /**
     * The token request in flight, kept so that a new request or stopAll can cancel it.
     */
    private FulongTask currentTask;
    private HandshakeError handshakeError;
    /**
     * Sessions from successful probes; a non-empty list blocks error reporting, and only the first
     * entry is reported.
     */
    private final List<AirplayBean> handledSessions = new ArrayList<>();
    /**
     * Every probe started, guarded by its own lock because probe callbacks can arrive from other
     * threads.
     */
    private final List<BaseProbe> tasks = new ArrayList<>();
    private final MirrorTaskCallback taskListener = new MirrorTaskCallback();

    private String deviceName;
    private IM360MirrorAssistCallback remoteService;
    /**
     * True while a token request is pending, so hasActiveTasks holds back error reports until the
     * lookup finishes.
     */
    private boolean requesting = false;
    // true once a service token was requested; static, so it lasts until the process restarts
    private static boolean firstRequest = false;

    /**
     * Merges a new error into the kept one and returns the message to show. A relay error replaces
     * a LAN error, but a LAN error only fills an empty message. For example, LAN "timeout"
     * followed by relay "refused" keeps "refused", and a later LAN "x" still leaves "refused". A
     * null err from the token callback creates the holder with a null message.
     */
    private String updateHandshakeError(String error, boolean fromRelay) {
        if (null != handshakeError) {
            // 1. relay not catched
            if (!handshakeError.relay) {
                // 1.1 new relay errorInfo
                if (fromRelay) {
                    handshakeError.error = error;
                    handshakeError.relay = fromRelay;
                } else {
                    // 1.2 replace with new lan error if empty
                    if (TextUtils.isEmpty(handshakeError.error)) {
                        handshakeError.error = error;
                    }
                }
            } else {
                // 2. relay already catched
                // 2.1 replace with new relay error if empty
                if (fromRelay) {
                    if (TextUtils.isEmpty(handshakeError.error)) {
                        handshakeError.error = error;
                    }
                }
            }
        } else {
            handshakeError = new HandshakeError(fromRelay, error);
        }
        return handshakeError.error;
    }

    /**
     * Keeps the Resources, which probes need and reportError uses for the fallback text.
     */
    public AssistManager(Context context, FulongContext fulongContext, String clientName) {
        resources = context.getResources();
        this.clientName = clientName;
        fulongClient = fulongContext;
    }

    /**
     * Returns null for empty input, an empty decryption result, or JSON that Gson cannot parse, so
     * callers only need a null check.
     */
    public static AssistSessionBean decodeAssistInfo(String infoEnc) {
        AssistSessionBean info = null;

        if (!TextUtils.isEmpty(infoEnc)) {
            String secret = "AES_KEY_PLACEHOLDER";
            AesCipher cipher = new AesCipher(secret.getBytes(), 128);
            String infoClear = cipher.decryptToString(infoEnc);

            if (!TextUtils.isEmpty(infoClear)) {
                final Gson gson = new Gson();
                try {
                    info = gson.fromJson(infoClear, AssistSessionBean.class);
                } catch (JsonSyntaxException e) {
                    LOG.warn("Failed to parse qrcode\n{}", e);
                }
            }
        }
        return info;
    }

    /**
     * Turns each handshake into a probe and starts it: a handshake without a relay key becomes a
     * LanProbe, and one with a key becomes a RelayProbe. Stops creating probes as soon as quit is
     * set, so a success while the list is being processed ends the loop.
     */
    private void launchTasks(final List<AirplayHandshakeBean> handshakes, final String deviceName, final String token) {
        if (null != handshakes) {
            for (AirplayHandshakeBean h: handshakes) {
                if (!quit) {
                    BaseProbe handshake;
                    if (TextUtils.isEmpty(h.getRelayKey())) {
                        handshake = new LanProbe(taskListener, resources);
                    } else {
                        RelayProbe relay = new RelayProbe(taskListener, resources);
                        handshake = relay;
                        // The relay address is preferred, and the FQDN is used only when the
                        // address is empty.
                        relay.setRelayHost(TextUtils.isEmpty(h.getRelayAddr()) ? h.getRelayFqdn() : h.getRelayAddr());
                        relay.setRelayPort(h.getRelayPort());
                        relay.setRelayKey(h.getRelayKey());
                    }
                    handshake.setMacAddress(h.getDeviceId());
                    handshake.setModelName(h.getName());
                    // The token is stored as the hardware id; MirrorTaskCallback passes it back as
                    // the mirror id in reports.
                    handshake.setHardwareId(token);
                    handshake.setHost(h.getIp());
                    handshake.setPort(h.getPort());

                    handshake.setDeviceName(deviceName);
                    // The probe is started before it is added to tasks; it is added under the
                    // tasks lock so hasActiveTasks and stopAll see a consistent list.
                    handshake.start();

                    synchronized (tasks) {
                        tasks.add(handshake);
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Prefers a LAN session. It returns the first session if that one has no relay key; otherwise
     * it returns the first later session without a relay key, falling back to the first. For
     * example, [relay A, relay B, lan C] gives C, and [relay A, relay B] gives A.
     */
    private synchronized AirplayBean pickSession() {
        AirplayBean bean = null;
        if (null != handledSessions && 0 < handledSessions.size()) {
            for (AirplayBean b: handledSessions) {
                if (null == bean) {
                    bean = b;
                } else {
                    if (TextUtils.isEmpty(bean.getRelayKey())) {
                        // got lan
                        break;
                    } else {
                        if (TextUtils.isEmpty(b.getRelayKey())) {
                            // switch to best lan
                            bean = b;
                            break;
                        }
                    }
                }
            }
        }
        return bean;
    }

    /**
     * Looks up session details for a token and, when the lookup succeeds, adds LAN probes (unless
     * assistStarted is set) and relay probes. The token callback clears requesting and reports
     * errors only when finished is set, and is ignored after quit.
     */
    private synchronized void requestServiceToken(final Context context, final String token, boolean assistStarted) {
        if (quit) {
            LOG.info("already quit, skip");
            return ;
        }

        // A new request replaces the old one; requesting is cleared here and set again below once
        // the new task is wired.
        if (null != currentTask) {
            currentTask.cancel();
            requesting = false;
        }

        // An empty token is reported straight away as invalid, without starting a request.
        if (TextUtils.isEmpty(token)) {
            String msg = context.getString(StringTable.ProbeStrings.token_invalid);
            reportError(token, msg, false);
        } else {
            // request info from service token
            ServiceTokenTask tokenTask = new ServiceTokenTask(fulongClient, token, !firstRequest);
            currentTask = tokenTask;
            tokenTask.setCallback(new FulongTask.TaskCallback() {
                @Override
                public void onStateChanged(FulongTask task, int state, boolean finished) {
                    // firstRequest is updated before the quit check, so the flag is recorded even
                    // after the manager stops.
                    if (!firstRequest) {
                        firstRequest = ((ServiceTokenTask)task).isTokenRequested();
                    }
                    if (quit) {
                        LOG.info("already quit, skip");
                        return ;
                    }

                    String errorMsg = null;
                    // Only state 2 with finished set processes the result; state 1 sets nothing;
                    // state 16 and every other state set an error message, which is reported only
                    // if finished is set.
                    switch (state) {
                        case 1:
                            break;
                        case 2:
                            if (!firstRequest) {
                                firstRequest = ((ServiceTokenTask)task).isTokenRequested();
                            }
                            if (finished) {
                                FulongServiceTokenJson info = ((ServiceTokenTask) task).getServiceToken();
                                if (null != info) {
                                    // A missing info object or an empty description is treated as
                                    // an invalid token.
                                    if (null == info.getInfo() || TextUtils.isEmpty(info.getInfo().getDesc())) {
                                        errorMsg = context.getString(StringTable.ProbeStrings.token_invalid);
                                    } else {
                                        AssistSessionBean assist = decodeAssistInfo(info.getInfo().getDesc());
                                        // The description must decrypt and parse to session info
                                        // that has a reachable interface; otherwise the token is
                                        // invalid.
                                        if (null == assist || !assist.hasReachableInterface()) {
                                            LOG.error("empty RX interface");
                                            errorMsg = context.getString(StringTable.ProbeStrings.token_invalid);
                                        } else {
                                            // When the caller already launched LAN probes from
                                            // this session info (startAssistSession), they are not
                                            // launched again; passing false avoids a nested token
                                            // request.
                                            if (!assistStarted) {
                                                processAssistInfo(context, assist, false);
                                            }

                                            // add relay handshakes from the device's relay interface
                                            if (null != info.getDevice() &&
                                                    null != info.getDevice().getRelayInterface()) {
                                                String relayAddr = info.getDevice().getRelayInterface().getIpAddr();
                                                String relayFqdn = info.getDevice().getRelayInterface().getFqdn();
                                                int relayPort = info.getDevice().getRelayInterface().getPort();
                                                String relayKey = info.getDevice().getRelayInterface().getRelayKey();
                                                // Relay probes are added only when an address or
                                                // FQDN, a relay key and a positive port are all
                                                // present. If any of these is missing, no relay
                                                // probes start and no error is set.
                                                if ((!TextUtils.isEmpty(relayAddr) || !TextUtils.isEmpty(relayFqdn)) &&
                                                        !TextUtils.isEmpty(relayKey) &&
                                                        0 < relayPort) {
                                                    List<AirplayHandshakeBean> beans = new ArrayList<>();
                                                    for (AssistSessionBean.InterfaceInfo rx: assist.getInterfaces()) {
                                                        // Interfaces without an IP are skipped, so session
                                                        // info with no IPs on any interface reports
                                                        // no_reachable_interface.
                                                        if (!rx.hasIp()) {
                                                            continue;
                                                        }

                                                        AirplayHandshakeBean b = new AirplayHandshakeBean();
                                                        b.setScheme("airplay");
                                                        b.setIp(rx.getIp());
                                                        b.setPort(assist.getPort());
                                                        b.setDeviceId(rx.getMac());
                                                        b.setName(assist.getName());
                                                        b.setRelayAddr(relayAddr);
                                                        b.setRelayFqdn(relayFqdn);
                                                        b.setRelayPort(relayPort);
                                                        b.setRelayKey(relayKey);
                                                        beans.add(b);
                                                    }

                                                    if (0 < beans.size()) {
                                                        launchTasks(beans, deviceName, token);
                                                    } else {
                                                        errorMsg = context.getString(StringTable.ProbeStrings.no_reachable_interface);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    errorMsg = context.getString(StringTable.ProbeStrings.token_invalid);
                                }
                            }
                            break;
                        case 16:
                            errorMsg = context.getString(StringTable.ProbeStrings.token_invalid);
                            break;
                        default:
                            errorMsg = context.getString(StringTable.ProbeStrings.token_request_failed);
                            break;
                    }

                    // requesting is cleared and errors are reported only once finished, so
                    // intermediate states never report. Probes that failed while the request was
                    // pending held their errors back, so those are reported now when no probe
                    // is left running.
                    if (finished) {
                        requesting = false;
                        reportError(token, errorMsg, false);
                    }
                }
            });
            // mark requesting so hasActiveTasks() sees the pending request, before it can end
            requesting = true;
            tokenTask.start();
        }
    }

    /**
     * Builds one LAN handshake per interface that has an IP, using the session code as the token.
     * When mirror is set, it then asks the service for more handshakes with that code.
     */
    private synchronized void processAssistInfo(final Context context, final AssistSessionBean assist, final boolean mirror) {
        List<AirplayHandshakeBean> beans = new ArrayList<>();
        if (null != assist) {
            if (null != assist.getInterfaces()) {
                for (AssistSessionBean.InterfaceInfo rx: assist.getInterfaces()) {
                    if (!rx.hasIp()) {
                        continue;
                    }

                    AirplayHandshakeBean b = new AirplayHandshakeBean();
                    b.setScheme("airplay");
                    b.setIp(rx.getIp());
                    b.setPort(assist.getPort());
                    b.setDeviceId(rx.getMac());
                    b.setName(assist.getName());

                    beans.add(b);
                }
                // With interfaces present but none having an IP, the error is reported and the
                // method returns before any token request.
                if (0 < beans.size()) {
                    launchTasks(beans, deviceName, assist.getCode());
                } else {
                    String msg = context.getString(StringTable.ProbeStrings.no_reachable_interface);
                    reportError(assist.getCode(), msg, false);
                    return;
                }
            } else {
                // A null interface list is reported as an error, but execution still falls through
                // to the token request below.
                String msg = context.getString(StringTable.ProbeStrings.no_reachable_interface);
                reportError(assist.getCode(), msg, false);
            }

            // launch remote token to get running mirror/assist
            if (mirror) {
                if (!TextUtils.isEmpty(assist.getCode())) {
                    requestServiceToken(context, assist.getCode(), true);
                }
            }
        } else {
            String msg = context.getString(StringTable.ProbeStrings.assist_info_invalid);
            reportError(null, msg, false);
        }
    }

    /**
     * Locks handledSessions, which reportSuccess also holds when it calls this; Java locks are
     * reentrant, so this does not deadlock.
     */
    private boolean hasHandledSessions() {
        boolean rst;
        synchronized (handledSessions) {
            rst = (null != handledSessions && 0 < handledSessions.size());
        }

        return rst;
    }
    /**
     * Stops scanning at the first running probe, since one is enough to make the result true.
     */
    private boolean hasActiveTasks() {
        boolean rst = false;
        int running = 0;
        synchronized (tasks) {
            if (null != tasks && 0 < tasks.size()) {
                for (BaseProbe t : tasks) {
                    if (0 == running) {
                        if (t.isRunning()) {
                            running ++;
                        }
                    } else
                        break;
                }
            }
        }

        // A pending token request counts as active, so a probe failing before the lookup ends does
        // not report yet.
        rst = (running > 0) || requesting;

        return rst;
    }

    /**
     * Records the error, then notifies the callback only if nothing is still running and no
     * session has succeeded. Otherwise the error is kept for a later report, such as when the
     * token request finishes.
     */
    private void reportError(String mirrId, String err, boolean isRelay) {
        String reportStr = updateHandshakeError(err, isRelay);

        if (!hasActiveTasks()) {
            if (!hasHandledSessions()) {
                // The merged message can be empty or null (for example after a finished token
                // request with no error), so a generic connect_failed text is used.
                if (TextUtils.isEmpty(reportStr)) {
                    reportStr = resources.getString(StringTable.ProbeStrings.connect_failed);
                }

                if (null != remoteService) {
                    try {
                        remoteService.onAssistMessage(reportStr);
                    } catch (RemoteException e) {
                        LOG.warn("Failed - {}", e.getMessage());
                    }
                }
            } else {
                LOG.info("Skip, already handle successful mirrorId:{}", mirrId);
            }
        }
    }

    /**
     * Keeps the session, then stops all probes and the token request. Only the first success
     * reaches the callback; later ones are kept in handledSessions but not reported.
     */
    private void reportSuccess(String mirrId, AirplayBean airplay) {
        // The session is added before stopAll, so a probe failing while the others stop sees a
        // handled session and reports nothing.
        final boolean first;
        // kept before the probes stop, so that none of them reports a failure meanwhile; checked
        // and kept under one lock, so of two probes succeeding together only one is first
        synchronized (handledSessions) {
            first = !hasHandledSessions();
            handledSessions.add(airplay);
        }
        // stop all
        stopAll();

        if (first) {
            // report
            if (null != remoteService) {
                try {
                    remoteService.onAssistRequest(airplay);
                } catch (RemoteException e) {
                    LOG.warn("Failed - {}", e.getMessage());
                }
            }
        } else {
            LOG.info("Skip, already handle successful mirrorId:{}", mirrId);
        }
    }

    /**
     * Sets quit, cancels the token request and stops every probe. It is synchronized on the
     * manager and takes the tasks lock, matching launchTasks.
     */
    public synchronized void stopAll() {
        quit = true;

        if (null != currentTask) {
            currentTask.cancel();
        }

        synchronized (tasks) {
            if (null != tasks) {
                for (BaseProbe mti : tasks) {
                    mti.stop();
                }
            }
        }
    }

    /**
     * Routes probe results: 200 counts as success, and anything else is a failure flagged as relay
     * when the probe is a RelayProbe.
     */
    private class MirrorTaskCallback implements BaseProbe.ProbeCallback {
        @SuppressLint("NewApi")
        @Override
        public void onProbeFinished(BaseProbe task, int result, String reason, AirplayBean airplay) {
            if (200 == result) {
                reportSuccess(task.getHardwareId(), airplay);
            } else {
                boolean isRelay = (task instanceof RelayProbe);
                reportError(task.getHardwareId(), reason, isRelay);
            }
        }
    }

    /**
     * Starts a single LAN probe at host:port, then, for a non-empty token, asks the service for
     * more handshakes. The deviceId argument becomes the probe's MAC address.
     */
    public synchronized void startDirectSession(Context context, String host, int port, String deviceId, String token) {
        List<AirplayHandshakeBean> beans = new ArrayList<>();
        AirplayHandshakeBean bean = new AirplayHandshakeBean();
        bean.setScheme("airplay");
        bean.setIp(host);
        bean.setPort(port);
        bean.setDeviceId(deviceId);
        beans.add(bean);
        // deviceName is read here, so setDeviceName affects only probes launched after it is
        // called.
        launchTasks(beans, deviceName, token);

        if (!TextUtils.isEmpty(token)) {
            requestServiceToken(context, token, false);
        }
    }

    /**
     * Starts with no probes and launches both LAN and relay probes from the token lookup.
     */
    public synchronized void connectWithToken(final Context context, final String token) {
        requestServiceToken(context, token, false);
    }
    public synchronized void startAssistSession(Context context, AssistSessionBean assist) {
        processAssistInfo(context, assist, true);
    }

    /**
     * Clears probes, kept sessions and the merged error; quit, currentTask and requesting are left
     * as they are.
     */
    public synchronized void reset() {
        tasks.clear();
        handledSessions.clear();
        handshakeError = null;
    }

    /**
     * Without a callback set, successes and errors are still tracked but nothing is delivered.
     */
    public void setService(IM360MirrorAssistCallback callback) {
        this.remoteService = callback;
    }
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
