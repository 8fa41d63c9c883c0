/*
 * Returns whatever default HTTPS socket factory HttpsURLConnection has at the time of the call;
 * the Context parameter is never read.
 */
package com.galsario.fulong.executor;

import android.content.Context;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory for the backend's HTTPS connections. No certificate of its own is bundled,
 * so it is the system's.
 */
public final class SslFactoryProvider {
    private SslFactoryProvider() {
    }

    public static SSLSocketFactory createSocketFactory(Context context) {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
