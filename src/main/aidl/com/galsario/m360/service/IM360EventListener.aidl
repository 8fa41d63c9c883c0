package com.galsario.m360.service;

import com.galsario.m360.service.AirplayBean;

/**
 * Receivers found and lost by the service's discovery, and the discovery's state (an ordinal of
 * M360Manager.State).
 */
interface IM360EventListener {
    void onItemAdded(in AirplayBean item);

    void onItemUpdated(in AirplayBean item);

    void onStateChanged(int state);
}
