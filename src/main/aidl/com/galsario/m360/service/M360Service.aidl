package com.galsario.m360.service;

import com.galsario.m360.service.AirplayBean;
import com.galsario.m360.service.IM360Callback;
import com.galsario.m360.service.IM360EventListener;
import com.galsario.m360.service.IM360MirrorAssistCallback;

/**
 * The session service as the UI sees it, bound through the action
 * com.galsario.m360.service.external.BIND. Server-state callbacks go through
 * register/unregisterStatusCallback, session-state callbacks through register/unregisterCallback.
 */
interface M360Service {
    /** Starts the server. */
    void resume();

    /** Stops the server and everything it runs. */
    void pause();

    void addEventListener(IM360EventListener listener);

    void removeEventListener(IM360EventListener listener);

    void registerStatusCallback(IM360Callback callback);

    void unregisterStatusCallback(IM360Callback callback);

    void registerCallback(IM360Callback callback);

    void unregisterCallback(IM360Callback callback);

    void sendRequest(in AirplayBean device, String smode, int resultCode, in Intent data);

    void bindSession(String code, IM360MirrorAssistCallback callback, boolean secure);

    void startSession(String host, int port, String deviceId, String mirrorId,
            IM360MirrorAssistCallback callback);

    void stopSession(String reason);

    void setSessionKey(String key);

    String getVersion();

    void sendCommand(int cmd, int arg, String extra);
}
