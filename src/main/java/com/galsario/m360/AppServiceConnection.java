/*
 * Binds the given context to AppService and keeps the service object its binder returns, so
 * callers can use it directly. getService returns null until the system calls onServiceConnected,
 * and again after unbind or a disconnect.
 */
package com.galsario.m360;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.MainThread;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binder of {@link AppService}
 */
@MainThread
public class AppServiceConnection implements ServiceConnection {
    private static final Logger logger          = LoggerFactory.getLogger("ST-M360");
    private final        Context context;

    private AppService service;

    public AppServiceConnection(Context context) {
        this.context = context;
    }

    public void bind() {
        Intent intent = new Intent(this.context, AppService.class);
        // Binding is asynchronous and BIND_AUTO_CREATE starts the service if needed; service is
        // filled in later by onServiceConnected.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        try {
            // If this connection is not bound, Android throws IllegalArgumentException here, so
            // the warning is logged and service keeps its value.
            context.unbindService(this);
            service = null;
        } catch (IllegalArgumentException e) {
            logger.warn("Failed to unbind service - {}", e.getMessage());
        }
    }

    public AppService getService() {
        return service;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        service = ((AppService.LocalBinder) iBinder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        service = null;
    }
}
