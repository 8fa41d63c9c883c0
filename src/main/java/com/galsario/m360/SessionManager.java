/*
 * Keeps one AssistManager per session code, and every manager it creates is handed the same
 * FulongContext client, configured once in the constructor. The entry points sendEvent, connect
 * and assistSession each check their input, get a new manager from getSession, and start the
 * matching kind of session on it. getSession stops and replaces any earlier manager stored under
 * the same code. connect and assistSession report bad input through the registered callback;
 * sendEvent returns silently. setReporter and setDeviceName take effect only for managers created
 * after they are called.
 */
package com.galsario.m360;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.executor.BaseHttpExecutor;
import com.galsario.m360.assist.AssistSessionBean;
import com.galsario.m360.service.IM360MirrorAssistCallback;
import strings.StringTable;

public class SessionManager {
    private final Logger logger = LoggerFactory.getLogger("ST-M360");
    /**
     * Keyed by session code; the synchronized getSession and closeSession are the only methods
     * that read or write it.
     */
    private final HashMap<String, AssistManager> sessions = new HashMap<>();
    /**
     * This single client object is passed to every AssistManager this class creates.
     */
    private final FulongContext client;
    private String deviceName;
    private IM360MirrorAssistCallback reporter;

    public SessionManager(@NonNull Context appContext) {
        client = new FulongContext(appContext);
        client.setClientVersion(BuildInfo.VERSION_NAME);
        client.setDeviceName(DeviceIds.Device.getDeviceName());
        client.setConnectionMode(FulongContext.ConnectionMode.SMX);
        client.setEdition(FulongContext.Edition.galsario2);
        // Builds a fixed user name from two literal parts; Locale.US keeps the formatting
        // independent of the device locale.
        client.setUsername(String.format(Locale.US, new StringBuffer("%s@").append(
          "vendor.example").toString(), new StringBuffer("zero").toString()));
        client.setPassword("PASSWORD_PLACEHOLDER");
        // These are static calls on BaseHttpExecutor, not settings of client.
        BaseHttpExecutor.setVerbose(false);
        BaseHttpExecutor.setSslEnabled(true);
    }

    /**
     * Returns null only for an empty code. Otherwise it always creates a new manager, first
     * stopping the one already stored under that code, so repeated calls with one code leave a
     * single entry in the map.
     */
    private synchronized AssistManager getSession(@NonNull Context appContext, String code) {
        if (TextUtils.isEmpty(code)) return null;

        AssistManager previous = sessions.get(code);
        if (previous != null) {
            previous.stopAll();
        }

        AssistManager manager = new AssistManager(appContext, client, code);
        // Only the device name and reporter current at this moment are handed over. Later
        // setDeviceName or setReporter calls do not reach managers that already exist.
        manager.setDeviceName(deviceName);
        manager.setService(reporter);

        sessions.put(code, manager);
        return manager;
    }

    /**
     * Any Throwable from the callback is caught and logged, so a failing reporter cannot break the
     * calling entry point; with no reporter set, the text is dropped.
     */
    private void reportFailure(@NonNull String text) {
        try {
            if (reporter != null) {
                reporter.onAssistMessage(text);
            }
        } catch (Throwable thr) {
            logger.warn("Failed to report failed\n", thr);
        }
    }

    /**
     * Stops and resets the manager but leaves it in the map, so a later getSession for the same id
     * calls stopAll on it again before replacing it. Unknown ids are ignored.
     */
    public synchronized void closeSession(@NonNull String id) {
        AssistManager mgr = sessions.get(id);
        if (mgr != null) {
            mgr.stopAll();
            mgr.reset();
        }
    }

    public void sendEvent(@NonNull Context appContext, @NonNull String host, int port, @NonNull String deviceId, String mirrorId) {
        // An empty mirrorId returns without a report. This check also means getSession below
        // cannot return null.
        if (TextUtils.isEmpty(mirrorId)) return;

        AssistManager manager = getSession(appContext, mirrorId);
        manager.startDirectSession(appContext, host, port, deviceId, mirrorId);
    }

    /**
     * Here the token argument is the session key.
     */
    public void connect(@NonNull Context appContext, String token) {
        if (TextUtils.isEmpty(token)) {
            reportFailure(appContext.getString(StringTable.ProbeStrings.msg_token_missing));
            return;
        }

        AssistManager manager = getSession(appContext, token);
        // The same string that keys the session is passed on as the connection token.
        manager.connectWithToken(appContext, token);
    }

    public void assistSession(@NonNull Context appContext, String sessionInfo) {
        if (TextUtils.isEmpty(sessionInfo)) {
            reportFailure(appContext.getString(StringTable.ProbeStrings.msg_session_invalid));
            return;
        }

        // Decoding can yield null or a session without a code; both cases report the
        // invalid-session message instead of creating a manager.
        AssistSessionBean session = AssistManager.decodeAssistInfo(sessionInfo);
        if (session != null && !TextUtils.isEmpty(session.getCode())) {
            AssistManager mgr = getSession(appContext, session.getCode());
            mgr.startAssistSession(appContext, session);
        } else {
            reportFailure(appContext.getString(StringTable.ProbeStrings.msg_session_invalid));
        }
    }

    public void setReporter(IM360MirrorAssistCallback reporter) {
        this.reporter = reporter;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUrl(String url) {
        // An empty url is ignored, and the client keeps its current one.
        if (TextUtils.isEmpty(url)) return;

        client.setUrl(url);
    }
}
