/*
 * Base class whose hooks are all empty, so a subclass overrides only the lifecycle events it
 * needs. It keeps the application context and the service reference handed to it.
 */
package com.galsario.m360;

import android.app.Service;
import android.content.Context;

/**
 * Follows the life of the session service: AppService hands itself over and calls each hook as
 * its server starts and stops and as a session connects, pauses, resumes and ends.
 */
public class ServiceHolder {
    protected final Context context;
    private Service service;

    /**
     * Lets a caller create a holder without knowing its concrete subclass.
     */
    public interface ServiceFactory {
        ServiceHolder create();
    }

    public ServiceHolder(Context context) {
        this.context = context;
    }

    /**
     * The service once it has handed itself over, otherwise null.
     */
    public Service getService() {
        return service;
    }

    /**
     * Passing null clears the reference again.
     */
    public void setService(Service service) {
        this.service = service;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onConnect() {
    }

    public void onDisconnect() {
    }

    public void onReset() {
    }
}
