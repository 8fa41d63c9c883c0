package com.galsario.m360.service;

/**
 * State reports from the session service: a ServiceState ordinal and a code.
 */
interface IM360Callback {
    void notifyStatus(int status, int code);
}
