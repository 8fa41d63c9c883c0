package com.galsario.m360.service;

import com.galsario.m360.service.AirplayBean;

/**
 * The outcome of a mirror-assist request: the receiver to mirror, or a message saying why none
 * was found.
 */
interface IM360MirrorAssistCallback {
    void onAssistRequest(in AirplayBean device);

    void onAssistMessage(String msg);
}
